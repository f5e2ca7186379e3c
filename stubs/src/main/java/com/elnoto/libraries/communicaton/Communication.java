// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.libraries.communicaton;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;

public class Communication {

    /** Base64 text decoded to UTF-8 text; null for null. */
    public static String decodeBase64(String encoded) {
        if (encoded == null) {
            return null;
        }
        return StringUtils.newStringUtf8(Base64.decodeBase64(encoded));
    }
}
