/*
 * Integration tests that drive the deployed CA over HTTP through the Http helper and check what
 * its settings pages and endpoints change: stored config values and their push to the RA, proxy
 * use for VNN calls, the stored VNN address, RA config editing, full send progress and which
 * static paths are served. Every test shares one running server and database, so each calls
 * Site.prepare first and puts anything it changes back in a finally block. The helpers json,
 * vnnStatus and setConfig wrap the replies and form posts used throughout. TinyProxy listens on
 * loopback, and the CA is pointed at it to record what it sends through a proxy.
 */
package com.elnoto.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elnoto.libraries.utils.SharedUpdateUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

import stubs.RaStandIn;
import stubs.StandIns;

/** Settings (config.jsp), proxy, VNN address and status, RA config, send progress, versioned static files. */
public class SettingsIT {

    @Before
    public void prepare() throws Exception {
        // Site.prepare starts StandIns on every call but registers the site only once per JVM, so
        // calling it before each test is cheap.
        Site.prepare();
    }

    /**
     * Parses the whole reply body as one JSON object; Gson throws if the body is not valid JSON or
     * is not an object, which fails the calling test.
     */
    private static JsonObject json(Http.Reply reply) {
        return JsonParser.parseString(reply.body).getAsJsonObject();
    }

    /**
     * Returns the "vnn" member of the /getVNNStatus reply, which carries worked, statusCode and
     * message; Gson gives null when that member is absent.
     */
    private static JsonObject vnnStatus() throws Exception {
        return json(Http.post("/getVNNStatus")).getAsJsonObject("vnn");
    }

    /**
     * The three values go to the CACHE_SIZE, SEND_INTERVAL and FAST_CAMERA_INTERVAL form fields in
     * that order; "100", "20", "-1" is the baseline this class restores.
     */
    private static Http.Reply setConfig(String cache, String interval, String fast) throws Exception {
        return Http.post("/setConfig", "CACHE_SIZE", cache, "SEND_INTERVAL", interval, "FAST_CAMERA_INTERVAL", fast);
    }

    @Test
    public void setConfigStoresValuesAndPushesTheFastAlertIntervalToTheRas() throws Exception {
        RaStandIn ra = StandIns.ra(Site.RA);
        // Sets the baseline before siteConfig is cleared, so any push caused by this call is
        // thrown away and only the push from the next call is checked.
        setConfig("100", "20", "-1");
        // siteConfig is set by another thread when the push arrives, so it is read and written
        // only under the lock on ra.
        synchronized (ra) {
            ra.siteConfig = null;
        }
        try {
            Http.Reply reply = setConfig("50", "30", "60");
            assertEquals(200, reply.code);
            assertTrue(reply.body.contains("Settings saved."));
            // The saved page marks each stored value as the selected option, e.g. value="50"
            // selected>, which proves all three values were stored.
            for (String stored : new String[] {"50", "30", "60"}) {
                assertTrue(stored, reply.body.contains("value=\"" + stored + "\" selected>"));
            }
            JsonElement pushed = null;
            // Polls every 100 ms for at most 100 rounds, about 10 seconds, and stops at the first
            // non-null siteConfig.
            for (int i = 0; i < 100 && pushed == null; i++) {
                Thread.sleep(100);
                synchronized (ra) {
                    pushed = ra.siteConfig;
                }
            }
            assertNotNull("config pushed to the RA", pushed);
            // The FAST_CAMERA_INTERVAL of 60 must reach the RA as cameraFastPollSecondsInterval.
            assertEquals(60, pushed.getAsJsonObject().get("cameraFastPollSecondsInterval").getAsInt());
        } finally {
            setConfig("100", "20", "-1");
        }
    }

    /** A tiny HTTP proxy: asks for Basic credentials, then answers 200 itself; keeps "request line|credentials". */
    private static final class TinyProxy implements Runnable {
        /**
         * Bound to loopback on a free port (port 0) with a backlog of 50; the test reads the
         * chosen port back with getLocalPort.
         */
        final ServerSocket server;
        /**
         * Synchronized because the accept thread adds entries while the test thread reads them.
         */
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

        /**
         * The accept thread starts as soon as the proxy is built and keeps running until server is
         * closed.
         */
        TinyProxy() throws Exception {
            server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            new Thread(this).start();
        }

        @Override
        public void run() {
            // Closing server makes accept throw; the catch swallows that, and the loop condition
            // then ends the thread.
            while (!server.isClosed()) {
                // One request is handled per connection, and the reply says Connection: close, so
                // a client that needs to retry opens a new socket.
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    String line = in.readLine();
                    String auth = null;
                    // Headers are read until the blank line that ends them, or until end of
                    // stream.
                    for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) {
                        if (h.toLowerCase().startsWith("proxy-authorization: basic ")) {
                            // The lowercased prefix "proxy-authorization: basic " is 27
                            // characters; the rest is Base64 of user:password, so the test's user
                            // and pw1 are recorded as user:pw1.
                            auth = new String(Base64.getDecoder().decode(h.substring(27).trim()), StandardCharsets.UTF_8);
                        }
                    }
                    // A request without credentials is recorded with the text null after the bar.
                    seen.add(line + "|" + auth);
                    // The first, unauthenticated attempt gets a 407 with a Basic challenge so the
                    // client retries with credentials; the retry gets an empty 200 from the proxy
                    // itself, and the real VNN is never reached.
                    String status = auth == null
                            ? "407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"p\"" : "200 OK";
                    s.getOutputStream().write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                            .getBytes(StandardCharsets.US_ASCII));
                } catch (Exception e) {
                    // closed
                }
            }
        }

        /**
         * Matches only the upload request line sent with exactly the given credentials, so a
         * request without credentials does not count.
         */
        boolean sawVnnCall(String credentials) {
            return seen.contains("GET " + StandIns.VNN_URL + "/rest/systemconfig/upload HTTP/1.1|" + credentials);
        }
    }

    @Test
    public void proxyIsAppliedToVnnCallsKeptOnAsterisksAndClearedByAnEmptyUrl() throws Exception {
        TinyProxy proxy = new TinyProxy();
        String port = Integer.toString(proxy.server.getLocalPort());
        Http.post("/modvnnip", "vnnIP", StandIns.VNN_URL);
        try {
            Http.post("/setProxyInfo", "proxyurl", "127.0.0.1", "proxyport", port, "proxyUsername", "user", "proxyPass", "pw1");
            String page = Http.get("/config.jsp").body;
            assertTrue(page.contains("value=\"" + port + "\""));
            // The page never echoes the password and shows three asterisks instead.
            assertTrue(page.contains("name=\"proxyPass\" value=\"***\""));
            // the asterisks the page shows keep the stored password
            Http.post("/setProxyInfo", "proxyurl", "127.0.0.1", "proxyport", port, "proxyUsername", "user", "proxyPass", "***");

            // A 200 here can only come from TinyProxy, because the VNN itself answers 400.
            assertEquals(200, vnnStatus().get("statusCode").getAsInt());
            assertTrue(proxy.seen.toString(), proxy.sawVnnCall("user:pw1"));
        } finally {
            // An empty proxy URL clears the proxy settings; the proxy socket is closed after that.
            Http.post("/setProxyInfo", "proxyurl", "");
            proxy.server.close();
        }
        assertEquals(400, vnnStatus().get("statusCode").getAsInt()); // the VNN stand-in's own answer, not via the proxy
        assertFalse(Http.get("/config.jsp").body.contains("value=\"" + port + "\""));
    }

    @Test
    public void vnnAddressIsStoredAndStatusReportsIt() throws Exception {
        // Port 1 on loopback is used as an address where the connection is expected to fail.
        String unreachable = "http://127.0.0.1:1";
        try {
            JsonObject reply = json(Http.post("/modvnnip", "vnnIP", unreachable));
            // worked only reports that the address was stored; reaching it is checked separately
            // through vnnStatus.
            assertTrue(reply.get("worked").getAsBoolean());
            assertEquals(unreachable, vnnIP());
            JsonObject vnn = vnnStatus();
            assertFalse(vnn.get("worked").getAsBoolean());
            // A failed status check ends its message with the address it tried.
            assertTrue(vnn.get("message").getAsString().endsWith(unreachable));

            // A blank address is not stored as given; the reply and vnnip.txt both hold the
            // default address.
            assertEquals("https://reader.vnn.example", json(Http.post("/modvnnip", "vnnIP", " ")).get("vnnIP").getAsString());
            assertEquals("https://reader.vnn.example", vnnIP());
        } finally {
            Http.post("/modvnnip", "vnnIP", StandIns.VNN_URL);
        }
        assertEquals(StandIns.VNN_URL, vnnIP());
        JsonObject vnn = vnnStatus();
        assertTrue(vnn.get("worked").getAsBoolean());
        // A reachable VNN counts as worked even though its reply is a 400.
        assertEquals(400, vnn.get("statusCode").getAsInt());
    }

    /**
     * Reads the stored address from vnnip.txt under the collectoragent.workdir system property,
     * trims it, and also checks that config.jsp shows the same value before returning it.
     */
    private static String vnnIP() throws Exception {
        String file = new String(Files.readAllBytes(Paths.get(System.getProperty("collectoragent.workdir"), "vnnip.txt")),
                StandardCharsets.UTF_8).trim();
        Matcher shown = Pattern.compile("name=\"vnnIP\" value=\"([^\"]*)\"").matcher(Http.get("/config.jsp").body);
        assertTrue(shown.find());
        assertEquals(file, shown.group(1)); // the address kept in the database, as config.jsp shows it
        return file;
    }

    @Test
    public void raConfigPageLoadsTheRasOptionsAndSendsTheEditedValues() throws Exception {
        RaStandIn ra = StandIns.ra(Site.RA);
        // Loading the page with RAIP fetches the RA's options into the session; later sends rely
        // on this, as the cookie removal below shows.
        String page = Http.get("/raconfig.jsp?RAIP=" + Site.RA).body;
        // Takes the generated field name and current value of the input labelled pollSeconds, so
        // the test does not depend on how field names are built.
        Matcher field = Pattern.compile("pollSeconds <input type=\"text\" name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(page);
        assertTrue(page, field.find());
        String name = field.group(1);
        String old = field.group(2);
        try {
            Http.Reply sent = Http.post("/sendRAConfig", "RAIP", Site.RA, name, "45");
            // A successful send redirects back to the page rather than rendering it.
            assertEquals(302, sent.code);
            // After a successful send, the page shows no RA reply.
            assertFalse(Http.get("/raconfig.jsp").body.contains("RA reply:"));
            assertTrue(Http.get("/raconfig.jsp?RAIP=" + Site.RA).body.contains("name=\"" + name + "\" value=\"45\""));

            // The RA no longer knows an option the page loaded: its reply is shown once.
            JsonObject option;
            synchronized (ra) {
                // Renames the first General option on the RA so the name the page loaded is no
                // longer known to it; this is done under the lock on ra because the RA serves
                // requests on other threads.
                option = ra.configOptions.getAsJsonArray("General").get(0).getAsJsonObject();
                option.addProperty("configName", "renamed");
            }
            try {
                Http.post("/sendRAConfig", "RAIP", Site.RA, name, "46");
                assertTrue(Http.get("/raconfig.jsp").body.contains("RA reply: Unknown option General/"));
                // The reply is shown on the next page load only and is gone on the one after it.
                assertFalse(Http.get("/raconfig.jsp").body.contains("RA reply:"));
            } finally {
                synchronized (ra) {
                    option.addProperty("configName", "pollSeconds");
                }
            }
            // a send that fails is shown: to an RA the CA doesn't know, and from a session that loaded no options
            Http.post("/sendRAConfig", "RAIP", "127.0.0.9", name, "47");
            assertTrue(Http.get("/raconfig.jsp").body.contains("RA reply: Could not send the config to the RA"));
            ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
            Http.post("/sendRAConfig", "RAIP", Site.RA, name, "47");
            assertTrue(Http.get("/raconfig.jsp").body.contains("RA reply: Could not send the config to the RA"));
        } finally {
            Http.get("/raconfig.jsp?RAIP=" + Site.RA);
            Http.post("/sendRAConfig", "RAIP", Site.RA, name, old);
        }
    }

    @Test
    public void fullSendStatusReportsTheProgressOfTheRunningSend() throws Exception {
        // -1 stands for no progress reported yet; any value from 0 to 100 ends the wait.
        int percent = -1;
        // Asks up to 150 times, one second apart, which is about two and a half minutes.
        for (int i = 0; i < 150 && percent == -1; i++) {
            JsonObject reply = json(Http.post("/send?method=fullSendStatus"));
            assertTrue(reply.get("worked").getAsBoolean());
            percent = reply.get("percentComplete").getAsInt();
            if (percent == -1) {
                Thread.sleep(1000);
            }
        }
        assertTrue(String.valueOf(percent), percent >= 0 && percent <= 100);
    }

    @Test
    public void staticFilesOutsideJsAndCssAreNotServed() throws Exception {
        // Static files are served under a path that starts with the CA version, so an unknown file
        // under the right version must give 404.
        String version = SharedUpdateUtils.readCAVersionNumber();
        assertEquals(404, Http.get("/js/" + version + "/missing.js").code);
        // without the version prefix the path stays under js/, never the webapp's root
        assertEquals(404, Http.get("/js/config.jsp").code);
        // The bare directory path is not served either.
        assertEquals(404, Http.get("/js").code);
    }
}
