// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.libraries.utils;

import javax.servlet.http.HttpServletRequest;

public class RequestUtils {

    /** The request parameter's value, null when absent. */
    public static String findParameterByName(HttpServletRequest request, String name) {
        return request.getParameter(name);
    }
}
