// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.v2.libraries.jsonobjects.devicemanagment;

import com.elnoto.v2.libraries.jsonobjects.communication.CredentialPrefix;

/** VMS database login and location; login and password may both be null (location only). */
public class VmsDbCredentialDto extends VmsCredentialDto {
    private String dbIpAddress;
    private String dbPort;

    public void setDbIpAddress(String dbIpAddress) {
        this.dbIpAddress = dbIpAddress;
    }

    public void setDbPort(String dbPort) {
        this.dbPort = dbPort;
    }

    @Override
    public Key getKey() {
        return new Key(CredentialPrefix.VMS_DB, serialNumber);
    }
}
