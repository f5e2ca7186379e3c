// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.libraries.utils;

/** Version of the running agent. */
public class SharedUpdateUtils {

    private static final String DEFAULT_VERSION = "1.0.0";

    /** The Implementation-Version of this package when the manifest gives one, else 1.0.0. */
    public static String readCAVersionNumber() {
        Package pkg = SharedUpdateUtils.class.getPackage();
        String version = pkg == null ? null : pkg.getImplementationVersion();
        return version == null || version.trim().isEmpty() ? DEFAULT_VERSION : version.trim();
    }

    /** The version's digits as one number, e.g. 1.0.0 -> 100. */
    public static int getAgentVersion() {
        return Integer.parseInt(readCAVersionNumber().replaceAll("\\D", ""));
    }
}
