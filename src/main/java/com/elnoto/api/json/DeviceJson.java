/*
 * Builds a request whose "devices" array holds each added DeviceConfigDto, turned into JSON by the
 * basic Gson.
 */
package com.elnoto.api.json;

import com.elnoto.db.deviceconfig.DeviceConfigDto;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.google.gson.JsonArray;

/**
 * Request naming devices ("devices": DeviceConfigDto array), e.g. for device/deleteDevice.
 */
public class DeviceJson extends ElnotoJson
{
    private static final String DEVICES = "devices";

    public void addDeviceDto(DeviceConfigDto device)
    {
        // The array is made on the first add; later adds append, so adding one device twice gives
        // two entries.
        if (!has(DEVICES)) {
            add(DEVICES, new JsonArray());
        }
        get(DEVICES).getAsJsonArray().add(GsonUtils.getBasicGson().toJsonTree(device));
    }
}
