/*
 * Adds an active flag to the address JSON; hasActive checks that the flag is present before
 * getActive reads it.
 */
package com.elnoto.api.json;

public class SecureModeActiveRequest extends InetAddressJson
{
    private final String ACTIVE = "active";

    public boolean getActive()
    {
        return this.get(ACTIVE).getAsBoolean();
    }

    public void setActive(boolean active)
    {
        addProperty(ACTIVE,active);
    }

    public boolean hasActive()
    {
        return has(ACTIVE);
    }
}
