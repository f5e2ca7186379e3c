// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.viakoolibraries.utils;

import com.elnoto.libraries.config.BasicConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.enterprise.context.ApplicationScoped;

import org.apache.log4j.Logger;

/**
 * Stands in for the OS task scheduler: the next date of the CA restart task and of the CA
 * dead-restart task are kept as epoch ms in files of the work dir.
 */
@ApplicationScoped
public class RestartService {

    private static final Logger log = Logger.getLogger(RestartService.class);
    private static final String RESTART_TASK = "restarttask.txt";
    private static final String DEAD_RESTART_TASK = "deadrestarttask.txt";

    /** Next run of the CA restart task, null when none is scheduled. */
    public static synchronized Date queryCARestartTask() {
        Path file = taskFile(RESTART_TASK);
        if (!Files.exists(file)) {
            return null;
        }
        try {
            return new Date(Long.parseLong(new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim()));
        } catch (IOException | NumberFormatException e) {
            log.error("Cannot read the CA restart task from " + file, e);
            return null;
        }
    }

    public static synchronized void rescheduleCARestartTask() throws IOException {
        writeTask(RESTART_TASK, System.currentTimeMillis() + TimeUnit.HOURS.toMillis(24));
    }

    public static synchronized void delayCARestartTask(long amount, TimeUnit unit) throws IOException {
        Date next = queryCARestartTask();
        if (next == null) {
            throw new IllegalStateException("No CA restart task is scheduled");
        }
        writeTask(RESTART_TASK, next.getTime() + unit.toMillis(amount));
    }

    public static synchronized void rescheduleCADeadRestartTask() throws IOException {
        writeTask(DEAD_RESTART_TASK, System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1));
    }

    public static synchronized void descheduleCADeadRestartTask() throws IOException {
        Files.deleteIfExists(taskFile(DEAD_RESTART_TASK));
    }

    private static Path taskFile(String name) {
        return Paths.get(BasicConfig.getWorkDir() + name);
    }

    private static void writeTask(String name, long epochMs) throws IOException {
        Files.write(taskFile(name), Long.toString(epochMs).getBytes(StandardCharsets.UTF_8));
    }
}
