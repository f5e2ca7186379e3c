// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.v2.libraries.jsonobjects.communication;

/** Default credential of a device class, keyed by the class's simple name (e.g. "Camera"). */
public class DefaultCredentialDto extends CredentialDto {
    private String deviceClass;

    public DefaultCredentialDto(Class<?> deviceClass) {
        this.deviceClass = deviceClass.getSimpleName();
    }

    @Override
    public Key getKey() {
        return new Key(CredentialPrefix.DEFAULT, deviceClass);
    }
}
