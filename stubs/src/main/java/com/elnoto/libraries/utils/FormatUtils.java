// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.libraries.utils;

import com.elnoto.v2.libraries.utils.GsonUtils;
import com.google.gson.Gson;

import java.io.PrintWriter;
import java.io.StringWriter;

public class FormatUtils {

    public static String toJson(Object object) {
        return GsonUtils.getBasicGson().toJson(object);
    }

    public static Gson getGson() {
        return GsonUtils.getBasicGson();
    }

    /** The exception with its stack trace, as printed. */
    public static String formatExceptionToString(Exception e) {
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
