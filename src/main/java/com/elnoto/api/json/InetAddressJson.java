/*
 * Adds a typed getter and setter for an ipAddress property on a JSON response object.
 */
package com.elnoto.api.json;

public class InetAddressJson extends JsonResponse
{
    private final String IPADDRESS = "ipAddress";

    public String getIpAddress()
    {
        return this.get(IPADDRESS).getAsString();
    }

    public void setIpAddress(String ipAddress)
    {
        addProperty(IPADDRESS, ipAddress);
    }
}
