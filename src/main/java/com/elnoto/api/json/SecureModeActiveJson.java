/*
 * Carries a boolean "active" flag next to the JsonResponse outcome fields.
 */
package com.elnoto.api.json;

public class SecureModeActiveJson extends JsonResponse
{
    private static final String ACTIVE = "active";

    public boolean getActive()
    {
        // Throws NullPointerException when "active" is absent; check hasActive first.
        return get(ACTIVE).getAsBoolean();
    }

    public void setActive(boolean active)
    {
        addProperty(ACTIVE, active);
    }

    public boolean hasActive()
    {
        return has(ACTIVE);
    }
}
