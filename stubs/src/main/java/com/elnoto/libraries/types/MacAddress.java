// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.libraries.types;

import java.util.regex.Pattern;

/**
 * MAC address value: "aa:bb:cc:dd:ee:ff", "aa-bb-cc-dd-ee-ff" or "aabbccddeeff", kept in upper-case colon form.
 */
public class MacAddress {

    private static final Pattern SEPARATED = Pattern.compile("[0-9A-Fa-f]{2}([:-])[0-9A-Fa-f]{2}(\\1[0-9A-Fa-f]{2}){4}");
    private static final Pattern PLAIN = Pattern.compile("[0-9A-Fa-f]{12}");

    private final String macAddr;

    public MacAddress(String macAddress) {
        String text = macAddress == null ? "" : macAddress.trim();
        String hex;
        if (SEPARATED.matcher(text).matches()) {
            hex = text.replaceAll("[:-]", "");
        } else if (PLAIN.matcher(text).matches()) {
            hex = text;
        } else {
            throw new InvalidMacAddressFormat("Invalid MAC address: " + macAddress);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 12; i += 2) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(hex, i, i + 2);
        }
        macAddr = sb.toString().toUpperCase();
    }

    public String getMacAddr() {
        return macAddr;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MacAddress && macAddr.equals(((MacAddress) o).macAddr);
    }

    @Override
    public int hashCode() {
        return macAddr.hashCode();
    }

    @Override
    public String toString() {
        return macAddr;
    }

    public static class InvalidMacAddressFormat extends RuntimeException {
        public InvalidMacAddressFormat(String message) {
            super(message);
        }
    }
}
