// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.libraries.utils;

import java.net.InetAddress;

public class ValidationUtils {

    /** A usable device address: present, not the wildcard address, not multicast. */
    public static boolean validateIp(InetAddress ip) {
        return ip != null && !ip.isAnyLocalAddress() && !ip.isMulticastAddress();
    }
}
