// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.v2.libraries.jsonobjects.devicemanagment;

import com.elnoto.v2.libraries.jsonobjects.communication.CredentialDto;
import com.elnoto.v2.libraries.jsonobjects.communication.CredentialPrefix;

import java.net.InetAddress;

/** SNMPv3 credential of a device: its auth or its privacy part. */
public class SnmpCredentialDto extends CredentialDto {
    private CredentialPrefix part;
    private String ipAddress;

    private SnmpCredentialDto(CredentialPrefix part, InetAddress deviceAddress) {
        this.part = part;
        this.ipAddress = deviceAddress.getHostAddress();
    }

    public static SnmpCredentialDto asAuth(InetAddress deviceAddress) {
        return new SnmpCredentialDto(CredentialPrefix.SNMP_AUTH, deviceAddress);
    }

    public static SnmpCredentialDto asPrivacy(InetAddress deviceAddress) {
        return new SnmpCredentialDto(CredentialPrefix.SNMP_PRIVACY, deviceAddress);
    }

    @Override
    public Key getKey() {
        return new Key(part, ipAddress);
    }
}
