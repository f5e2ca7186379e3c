// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.libraries.utils;

import com.elnoto.libraries.config.BasicConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Text files; relative names lie in the work dir. */
public class FileSystemUtils {

    private static File resolve(String fileName) {
        File file = new File(fileName);
        return file.isAbsolute() ? file : new File(BasicConfig.getWorkDir(), fileName);
    }

    public static boolean FileExists(String fileName) {
        return resolve(fileName).isFile();
    }

    /** The whole file as text, null when it is missing or unreadable. */
    public static String ReadTextFile(String fileName) {
        File file = resolve(fileName);
        if (!file.isFile()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static void WriteTextFile(String fileName, String text) throws IOException {
        Files.write(resolve(fileName).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static void DeleteFile(String fileName) throws IOException {
        Files.deleteIfExists(resolve(fileName).toPath());
    }
}
