// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras;

import java.net.InetAddress;

public class Camera {
    private InetAddress ipAddress;

    /** For Gson and subclasses. */
    protected Camera() {
    }

    public Camera(InetAddress ipAddress) {
        this.ipAddress = ipAddress;
    }

    public InetAddress getIpAddress() {
        return ipAddress;
    }
}
