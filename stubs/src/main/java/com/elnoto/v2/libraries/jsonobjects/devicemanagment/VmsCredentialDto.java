// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.v2.libraries.jsonobjects.devicemanagment;

import com.elnoto.v2.libraries.jsonobjects.communication.CredentialDto;
import com.elnoto.v2.libraries.jsonobjects.communication.CredentialPrefix;

/** VMS login of the RA whose VMS has the serial number. */
public class VmsCredentialDto extends CredentialDto {
    protected String serialNumber;

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    @Override
    public Key getKey() {
        return new Key(CredentialPrefix.VMS, serialNumber);
    }
}
