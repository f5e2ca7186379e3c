/*
 * Linux configuration with fixed absolute paths under the collector agent's install directory for
 * the agent files and utilities.
 */
package com.elnoto.config;

import com.elnoto.platform.os.linux.Linux;

import javax.ejb.Startup;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

@Linux
@Default
@Startup
@ApplicationScoped
public class CAConfigServiceLinux extends CAConfigService
{
    @Override
    public String racaFilesLocalDirName()
    {
        return "/opt/elnoto/collectoragent/files";
    }

    public String getElnotoStoragePath() {
        return "/opt/elnoto/collectoragent/utils";
    }
}
