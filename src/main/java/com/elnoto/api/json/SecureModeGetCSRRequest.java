/*
 * Sends certificate attributes as a JSON array, such as the "CN=..." set that
 * ConfigService.getCertAttributes builds.
 */
package com.elnoto.api.json;

import com.elnoto.v2.libraries.utils.GsonUtils;

import java.util.Set;

/**
 * Request of secureMode/getSigningRequest ("attributes": certificate attributes).
 */
public class SecureModeGetCSRRequest extends ElnotoJson
{
    public void setAttributes(Set<String> attributes)
    {
        add("attributes", GsonUtils.getBasicGson().toJsonTree(attributes));
    }
}
