// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.v2.libraries.jsonobjects.devicemanagment;

import com.elnoto.v2.libraries.jsonobjects.communication.CredentialDto;
import com.elnoto.v2.libraries.jsonobjects.communication.CredentialPrefix;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;

import java.net.InetAddress;

/** Credential of one camera, keyed by its address text. */
public class DeviceCredentialDto extends CredentialDto {
    private String ipAddress;

    /** The camera may be null (its address did not parse); such a credential has no key. */
    public DeviceCredentialDto(Camera camera) {
        if (camera != null && camera.getIpAddress() != null) {
            ipAddress = camera.getIpAddress().getHostAddress();
        }
    }

    public static DeviceCredentialDto forCamera(InetAddress cameraAddress) {
        return new DeviceCredentialDto(new Camera(cameraAddress));
    }

    @Override
    public Key getKey() {
        if (ipAddress == null) {
            throw new IllegalStateException("Camera credential without a camera address");
        }
        return new Key(CredentialPrefix.CAMERA, ipAddress);
    }
}
