// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.v2.discovery.snmp;

public class SnmpDefinitions {

    public enum AuthProtocol { MD5, SHA }

    public enum PrivacyProtocol { DES, AES }

    /** How a device is probed; the names are the form and CSV values. */
    public enum ProbeType { PING, SNMPv1, SNMPv2c, SNMPv3 }
}
