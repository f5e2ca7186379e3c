/*
 * Tests the CA's secure mode and that of an RA. Requests go through Http, and the SSL side is
 * checked with handshakes and the trust-all context from SecureModeStartTest. Tests that change
 * shared CA state (the stored SSL flag, remote access, an RA's forced flag) set it back before
 * ending, either with a second call or in a finally block, so the next test finds it unchanged.
 * Certificates are made inside the test: the CA's signing request is fetched, signed by a freshly
 * generated RSA authority with Bouncy Castle, PEM-encoded and posted as a multipart file.
 */
package com.elnoto.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elnoto.security.SecureModeStartTest;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.StringReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.RaStandIn;
import stubs.StandIns;

/**
 * Secure mode of the CA (SSL on 10141, signing request, certificate upload, restart) and of an RA.
 * Name order: activation runs first, while the CA's SSL listener is still down; later tests use the listener it leaves up.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SecureModeIT {

    @BeforeClass
    public static void prepare() throws Exception {
        Site.prepare();
    }

    private static JsonObject api(String path, String... pairs) throws Exception {
        return JsonParser.parseString(Http.post(path, pairs).body).getAsJsonObject();
    }

    @Test
    public void activationStartsSslFirstThenStoresTheFlag() throws Exception {
        boolean before = api("/secureMode", "method", "activation").get("active").getAsBoolean();
        assertFalse("SSL already on", before);
        // switching off starts no SSL: the port stays free
        assertFalse(api("/secureMode", "method", "activation", "active", "false").get("active").getAsBoolean());
        // Holding port 10141 locally makes the CA's SSL start fail, and the reply still says
        // inactive. So the flag is stored only after the listener has started.
        try (ServerSocket taken = new ServerSocket(10141)) {
            // SSL can't start, so the flag stays as it was
            assertFalse(api("/secureMode", "method", "activation", "active", "true").get("active").getAsBoolean());
        }
        assertTrue(api("/secureMode", "method", "activation", "active", "true").get("active").getAsBoolean());
        // The key the SSL listener presents in a handshake equals the public key in the CA's
        // signing request, so the listener serves the CA's own key pair.
        assertEquals(new JcaPKCS10CertificationRequest(signingRequest()).getPublicKey(),
                SecureModeStartTest.handshake().getPublicKey());
        assertTrue(Http.get("/SecureMode.jsp").body.contains("Secure mode is on"));
        // stored off again, so a CA started later on this work dir starts without SSL
        assertFalse(api("/secureMode", "method", "activation", "active", "false").get("active").getAsBoolean());
    }

    @Test
    public void remoteAccessFlips() throws Exception {
        // Each remoteAccess call toggles the setting, so the second call restores whatever state
        // the test found.
        boolean on = Http.get("/SecureMode.jsp").body.contains("Remote access is on");
        api("/secureMode", "method", "remoteAccess");
        assertEquals(!on, Http.get("/SecureMode.jsp").body.contains("Remote access is on"));
        api("/secureMode", "method", "remoteAccess");
        assertEquals(on, Http.get("/SecureMode.jsp").body.contains("Remote access is on"));
    }

    @Test
    public void remoteClientNeedsRemoteAccessOnBothPorts() throws Exception {
        String address = null;
        // Keeps the last non-loopback IPv4 address over all interfaces; the ternary leaves the
        // earlier value when an address doesn't qualify.
        for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress a : Collections.list(face.getInetAddresses())) {
                address = a instanceof Inet4Address && !a.isLoopbackAddress() ? a.getHostAddress() : address;
            }
        }
        assertNotNull("no non-loopback address", address);
        // The 403 checks need remote access off at the start.
        assertFalse(Http.get("/SecureMode.jsp").body.contains("Remote access is on"));
        // While remote access is off, a request to the non-loopback address gets 403 on both the
        // plain and the SSL port. The SSL port answers because the activation test left its
        // listener running.
        assertEquals(403, status("http://" + address + ":10101/index.jsp"));
        assertEquals(403, status("https://" + address + ":10141/index.jsp"));
        api("/secureMode", "method", "remoteAccess");
        try {
            assertEquals(200, status("http://" + address + ":10101/index.jsp"));
            assertEquals(200, status("https://" + address + ":10141/index.jsp"));
        } finally {
            api("/secureMode", "method", "remoteAccess");
        }
    }

    private static int status(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // For https, the certificate is accepted without checking it against the JVM's trust
        // store, and the host name is not compared with the address.
        if (c instanceof HttpsURLConnection) {
            ((HttpsURLConnection) c).setSSLSocketFactory(SecureModeStartTest.trustAll().getSocketFactory());
            ((HttpsURLConnection) c).setHostnameVerifier((host, session) -> true);
        }
        // getResponseCode returns 403 as a number instead of throwing, which getInputStream would
        // do.
        return c.getResponseCode();
    }

    @Test
    public void signingRequestCarriesTheSubjectName() throws Exception {
        assertTrue(api("/secureMode", "method", "setSubjectName", "subjectName", "ca.site.example")
                .get("worked").getAsBoolean());
        // The request's subject must be CN plus the name just set, and its signature must verify
        // with the public key it carries.
        PKCS10CertificationRequest csr = signingRequest();
        assertEquals(new X500Name("CN=ca.site.example"), csr.getSubject());
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())));
    }

    @Test
    public void installCertificateAnswersOnSecureModePage() throws Exception {
        // With no file at all the redirect carries a no-certificate message, and with a file that
        // is not a certificate it carries worked=false.
        assertTrue(Http.post("/secureMode/installCertificate").location.contains("message=No+Certificate+Found"));
        assertTrue(Http.postBody("/secureMode/installCertificate", "multipart/form-data; boundary=B0",
                upload("not a certificate")).location.contains("worked=false"));
        Http.Reply installed = Http.postBody("/secureMode/installCertificate", "multipart/form-data; boundary=B0",
                upload(pem(signedCertificate())));
        assertEquals(302, installed.code);
        assertTrue(installed.location, installed.location.startsWith("/SecureMode.jsp?worked=true&message="));
        // Fetching that Location shows the success text, which the page takes from the query
        // string it was sent.
        assertTrue(Http.get(installed.location).body.contains("Installed Certificate Successfully"));
    }

    @Test
    public void restartSslRedirectsThenServesTheInstalledCertificate() throws Exception {
        X509Certificate certificate = signedCertificate();
        Http.postBody("/secureMode/installCertificate", "multipart/form-data; boundary=B0", upload(pem(certificate)));
        Http.Reply reply = Http.post("/secureMode/restartSSL");
        // restartSSL replies with a redirect to a page saying SSL is restarting, while the
        // listener comes back later.
        assertEquals("/restartssl.jsp", reply.location);
        assertTrue(Http.get(reply.location).body.contains("Restarting SSL"));
        X509Certificate served = null;
        // Polls up to 50 times, 200 ms apart (about 10 s), until the served certificate equals the
        // uploaded one. A handshake that fails mid-restart throws AssertionError, which counts as
        // not yet served.
        for (int i = 0; i < 50 && !certificate.equals(served); i++) {
            Thread.sleep(200);
            try {
                served = SecureModeStartTest.handshake();
            } catch (AssertionError restarting) {
                served = null;
            }
        }
        assertEquals(certificate, served);
    }

    @Test
    public void raSecureModeActivateThenDeactivate() throws Exception {
        RaStandIn ra = StandIns.ra(Site.RA);
        // Activation makes the RA secure and hands it the CA's certificate, and deactivation
        // clears the secure flag again.
        JsonObject active = api("/systemInfo/secureMode", "method", "activate", "ipAddress", Site.RA);
        assertTrue(active.toString(), active.get("worked").getAsBoolean() && active.get("active").getAsBoolean());
        assertTrue(ra.secure);
        assertNotNull(ra.caCertificate);
        JsonObject inactive = api("/systemInfo/secureMode", "method", "deactivate", "ipAddress", Site.RA);
        assertTrue(inactive.toString(), inactive.get("worked").getAsBoolean());
        assertFalse(inactive.get("active").getAsBoolean());
        assertFalse(ra.secure);
        assertEquals("Could not get systeminfo for 127.0.0.9",
                api("/systemInfo/secureMode", "method", "activate", "ipAddress", "127.0.0.9").get("message").getAsString());
    }

    @Test
    public void raNeverAnsweringRegisterFailsAfterRetries() throws Exception {
        // force stores the RA as secure without asking it; its https port is closed, so register gets no answer
        assertTrue(api("/systemInfo/secureMode", "method", "force", "ipAddress", Site.RA).get("active").getAsBoolean());
        // The finally block's second force call reports inactive, returning the RA's stored flag
        // to off for the tests after this one.
        try {
            JsonObject failed = api("/systemInfo/secureMode", "method", "activate", "ipAddress", Site.RA);
            assertFalse(failed.get("worked").getAsBoolean());
            assertEquals("Error registering", failed.get("message").getAsString());
        } finally {
            assertFalse(api("/systemInfo/secureMode", "method", "force", "ipAddress", Site.RA).get("active").getAsBoolean());
        }
    }

    @Test
    public void raSigningRequestIsPem() throws Exception {
        // The RA's request is fetched by address; its subject shows the CA names it after that
        // address.
        String pem = Http.get("/systemInfo/getSigningRequest?address=" + Site.RA).body;
        assertTrue(pem, pem.startsWith("-----BEGIN CERTIFICATE REQUEST-----"));
        PKCS10CertificationRequest csr = (PKCS10CertificationRequest) new PEMParser(new StringReader(pem)).readObject();
        assertEquals(new X500Name("CN=" + Site.RA), csr.getSubject());
    }

    private static PKCS10CertificationRequest signingRequest() throws Exception {
        // Used by three tests, and each checks the PEM header before parsing.
        String pem = Http.get("/secureMode/getSigningRequest").body;
        assertTrue(pem, pem.startsWith("-----BEGIN CERTIFICATE REQUEST-----"));
        return (PKCS10CertificationRequest) new PEMParser(new StringReader(pem)).readObject();
    }

    /** The CA's signing request signed by a test authority. */
    private static X509Certificate signedCertificate() throws Exception {
        PKCS10CertificationRequest csr = signingRequest();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A new 2048-bit authority per call, so each call yields a certificate with a different
        // issuer key.
        generator.initialize(2048);
        KeyPair authority = generator.generateKeyPair();
        long now = System.currentTimeMillis();
        // The serial is the current time in ms. The certificate is valid from 60000 ms (one
        // minute) before to 86400000 ms (one day) after, and subject and key are copied from the
        // CA's request.
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(new X500Name("CN=Test Authority"),
                BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 86400000L), csr.getSubject(),
                csr.getSubjectPublicKeyInfo());
        return new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(authority.getPrivate())));
    }

    private static String pem(X509Certificate certificate) throws Exception {
        // The MIME encoder splits the Base64 into 76-character lines joined by CRLF.
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(certificate.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }

    private static String upload(String file) {
        // The boundary B0 must match the one the callers give in the Content-Type, and the part is
        // named certificate.
        return "--B0\r\nContent-Disposition: form-data; name=\"certificate\"; filename=\"ca.crt\"\r\n"
                + "Content-Type: application/x-x509-ca-cert\r\n\r\n" + file + "\r\n--B0--\r\n";
    }
}
