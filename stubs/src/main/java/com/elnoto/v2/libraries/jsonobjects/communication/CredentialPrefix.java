// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.v2.libraries.jsonobjects.communication;

/** Kind of owner a credential key names. */
public enum CredentialPrefix {
    CAMERA, MANUFACTURER, DEFAULT, SNMP_AUTH, SNMP_PRIVACY, VMS, VMS_DB
}
