/*
 * Carries one certificate as Base64 text next to the JsonResponse outcome fields.
 */
package com.elnoto.api.json;

/**
 * Certificate exchanged by secureMode/register ("certificate": Base64 DER text).
 */
public class SecureModeCertificateJson extends JsonResponse
{
    private static final String CERTIFICATE = "certificate";

    public void setCertificate(String base64Certificate)
    {
        addProperty(CERTIFICATE, base64Certificate);
    }

    public String getCertificate()
    {
        // Throws NullPointerException when no certificate is present.
        return get(CERTIFICATE).getAsString();
    }
}
