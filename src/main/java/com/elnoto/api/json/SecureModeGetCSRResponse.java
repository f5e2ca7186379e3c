package com.elnoto.api.json;

import java.io.IOException;
import java.util.Base64;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Reply of secureMode/getSigningRequest ("request": Base64 of the DER PKCS#10 request).
 */
public class SecureModeGetCSRResponse extends ElnotoJson
{
    public PKCS10CertificationRequest getRequest() throws IOException
    {
        // MIME decoder: the text may be broken into lines
        return new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(get("request").getAsString()));
    }
}
