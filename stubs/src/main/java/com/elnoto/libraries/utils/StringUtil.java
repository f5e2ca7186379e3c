// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.libraries.utils;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

public class StringUtil {

    /** Hex MD5 of salt + input; null for a null input. */
    public static String calculateMd5WithSalt(String input, String salt) {
        if (input == null) {
            return null;
        }
        String salted = (salt == null ? "" : salt) + input;
        return DigestUtils.md5Hex(salted.getBytes(StandardCharsets.UTF_8));
    }
}
