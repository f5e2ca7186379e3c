// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.libraries.utils;

import java.util.Date;

public class DateUtils {

    public static Date getDate() {
        return new Date();
    }
}
