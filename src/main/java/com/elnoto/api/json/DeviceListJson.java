/*
 * Extends JsonResponse, so one object carries the request's device class name and the reply's
 * device list together with the worked and message fields.
 */
package com.elnoto.api.json;

import com.elnoto.db.deviceconfig.DeviceConfigDto;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Request ("deviceType": device class name) and reply ("devices") of device/listDeviceDtos.
 */
public class DeviceListJson extends JsonResponse
{
    private static final String DEVICE_TYPE = "deviceType";
    private static final String DEVICES = "devices";

    public void setType(Class<?> type)
    {
        // The fully qualified class name, as from Class.getName().
        addProperty(DEVICE_TYPE, type.getName());
    }

    public boolean hasDeviceList()
    {
        return has(DEVICES);
    }

    public List<DeviceConfigDto> listDeviceDtos()
    {
        // Gson returns null when "devices" is absent, so callers check hasDeviceList first.
        return GsonUtils.getBasicGson().fromJson(get(DEVICES), new TypeToken<List<DeviceConfigDto>>() {}.getType());
    }
}
