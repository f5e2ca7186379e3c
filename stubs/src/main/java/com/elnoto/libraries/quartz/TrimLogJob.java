// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.libraries.quartz;

import com.elnoto.libraries.config.BasicConfig;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * Deletes the CA's rolled daily log files (collectoragent.log.<date> in <workdir>logs/) older than 7 days.
 */
public class TrimLogJob implements Job {

    private static final Logger log = Logger.getLogger(TrimLogJob.class);
    private static final String ROLLED_PREFIX = "collectoragent.log.";

    @Override
    public void execute(JobExecutionContext context) {
        long oldest = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7);
        File[] files = new File(BasicConfig.getWorkDir() + "logs/").listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && file.getName().startsWith(ROLLED_PREFIX) && file.lastModified() < oldest) {
                if (file.delete()) {
                    log.debug("Deleted old log file " + file);
                } else {
                    log.warn("Could not delete old log file " + file);
                }
            }
        }
    }
}
