// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.v2.libraries.jsonobjects.devicemanagment;

import com.elnoto.v2.libraries.jsonobjects.communication.CredentialDto;
import com.elnoto.v2.libraries.jsonobjects.communication.CredentialPrefix;

/** Credential of a camera manufacturer. */
public class ManufacturerCredentialDto extends CredentialDto {
    private String manufacturer;

    public ManufacturerCredentialDto(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    @Override
    public Key getKey() {
        return new Key(CredentialPrefix.MANUFACTURER, manufacturer);
    }
}
