// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.libraries.vnnjsonobjects;

/** Firmware (CFUM) events the CA reports when it cancels a job. */
public enum CFUMEvents {
    CANCELLED, FAILED_TO_CONNECT_RA, FAILED_FILE_VERIFICATION
}
