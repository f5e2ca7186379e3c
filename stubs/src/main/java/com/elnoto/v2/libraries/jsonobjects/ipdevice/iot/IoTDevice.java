// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.v2.libraries.jsonobjects.ipdevice.iot;

/** Device class of IoT devices (names the device type of DeviceConfigDto and RA device lists). */
public class IoTDevice {
}
