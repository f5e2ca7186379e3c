/*
 * Windows configuration that resolves the agent files and utilities through paths relative to the
 * working directory, not absolute ones; it is also Serializable.
 */
package com.elnoto.config;

import com.elnoto.platform.os.windows.Windows;

import java.io.File;
import java.io.Serializable;

import javax.ejb.Startup;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

@Windows
@Default
@Startup
@ApplicationScoped
public class CAConfigServiceWindows extends CAConfigService implements Serializable
{
    public String getElnotoStoragePath() {
        return "../../../ElnotoUtils";
    }

    @Override
    public String racaFilesLocalDirName()
    {
        // With the Windows separator this gives ..\..\RACAFiles, two levels above the working
        // directory.
        return ".." + File.separator + ".." + File.separator + RACAFILES_DIR_NAME;
    }
}
