/*
 * Checks file access in the working directory by writing test.txt, reading it back, deleting it
 * and reading it again. The check passes only if the written content comes back and the later read
 * gives null or empty text.
 */
package com.cysalio.tools;

import com.elnoto.libraries.utils.FileSystemUtils;

import org.apache.log4j.Logger;

public class SelfTest {

    private static Logger log = Logger.getLogger(SelfTest.class.getName());

    public static boolean testFileAccess() {
        try {
            String filename = "test.txt";

            String testFileContent = "testfile";
            FileSystemUtils.WriteTextFile(filename, testFileContent);

            String fileContent = FileSystemUtils.ReadTextFile(filename);
            // Returns false here without deleting test.txt, so the file stays behind.
            if (!fileContent.contains(testFileContent)) {
                return false;
            }

            FileSystemUtils.DeleteFile(filename);

            String emptyFile = FileSystemUtils.ReadTextFile(filename);
            if (emptyFile != null && emptyFile.length() > 0) {
                //non-empty files is also fatal
                return false;
            }

            return true;
        } catch (Exception ex) {
            log.error("", ex);
        }
        return false;
    }
}
