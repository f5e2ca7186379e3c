// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.libraries.utils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.IOUtils;

public class Executor {

    /**
     * Runs the command line through the OS shell and returns its standard output; the process
     * is destroyed and TimeoutException thrown when it runs longer than timeoutMs.
     */
    public static String ThreadedTimeoutExec(String command, int timeoutMs) throws Exception {
        boolean windows = System.getProperty("os.name", "").toLowerCase().startsWith("windows");
        ProcessBuilder builder = windows
                ? new ProcessBuilder("cmd", "/c", command)
                : new ProcessBuilder("sh", "-c", command);
        builder.redirectError(ProcessBuilder.Redirect.to(new File(windows ? "NUL" : "/dev/null")));
        final Process process = builder.start();
        process.getOutputStream().close();
        FutureTask<String> output = new FutureTask<>(
                () -> IOUtils.toString(process.getInputStream(), Charset.defaultCharset()));
        Thread reader = new Thread(output, "exec-output");
        reader.setDaemon(true);
        reader.start();
        long deadline = System.currentTimeMillis() + timeoutMs;
        if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
            process.destroyForcibly();
            throw new TimeoutException("Command timed out after " + timeoutMs + " ms: " + command);
        }
        try {
            return output.get(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            output.cancel(true);
            throw e;
        }
    }
}
