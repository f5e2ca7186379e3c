// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.v2.libraries.discovery.camera;

import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;

/** Device class of Mobotix cameras (names the device type in RA device lists). */
public class MobotixCamera extends Camera {
}
