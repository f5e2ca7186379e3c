package com.elnoto.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elnoto.v2.libraries.jsonobjects.communication.CredentialDto;
import com.elnoto.v2.libraries.jsonobjects.communication.CredentialPrefix;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.DeviceCredentialDto;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.RaStandIn;
import stubs.StandIns;

/** Camera passwords, VMS logins and the vulnerable-password check, through the deployed CA and the RA stand-in. */
public class CredentialsIT {

    /**
     * Credentials list page; substring(1) of it, "AddMultiple/CameraPasswords.jsp", is the
     * relative redirect location the servlets send.
     */
    private static final String PAGE = "/AddMultiple/CameraPasswords.jsp";
    /**
     * VMS page, whose relative form is likewise compared with redirect locations.
     */
    private static final String VMS_PAGE = "/ModifyVmsCameraPassword.jsp";
    /** An RA address nothing answers on. */
    private static final String DOWN_RA = "127.0.0.66";

    private static RaStandIn ra;

    @BeforeClass
    public static void site() throws Exception {
        Site.prepare();
        ra = StandIns.ra(Site.RA);
    }

    private static JsonObject json(Http.Reply reply) {
        // Fails the test if the reply body is not a JSON object.
        return JsonParser.parseString(reply.body).getAsJsonObject();
    }

    private static JsonObject api(String method, String... pairs) throws Exception {
        // The operation is picked by the method query parameter; pairs are the form fields.
        return json(Http.post("/password?method=" + method, pairs));
    }

    /**
     * Null when the RA has no camera credential for that address.
     */
    private static JsonObject sentToRa(String cameraIP) {
        synchronized (ra) {
            // Camera credentials are keyed by the CAMERA prefix and the camera's IP.
            return ra.credentials.get(new CredentialDto.Key(CredentialPrefix.CAMERA, cameraIP));
        }
    }

    @Test
    public void passwordApiStoresAndRemovesCredentials() throws Exception {
        assertTrue(api("addCameraPassword", "cameraIP", "10.61.0.1", "username", "cam", "password", "pw-61").get("worked").getAsBoolean());
        assertTrue(api("addManufacturerPassword", "manufacturer", "Axis61", "username", "m", "password", "pw").get("worked").getAsBoolean());
        assertTrue(api("addDefaultCameraPassword", "username", "def", "password", "pw").get("worked").getAsBoolean());
        // Leaving out the password fails and names the missing field.
        JsonObject missing = api("addCameraPassword", "cameraIP", "10.61.0.2", "username", "cam");
        assertFalse(missing.get("worked").getAsBoolean());
        assertEquals("Missing parameter: password", missing.get("message").getAsString());
        // A camera identifier that is not an IP address is refused.
        assertFalse(api("addCameraPassword", "cameraIP", "no-ip", "username", "cam", "password", "pw").get("worked").getAsBoolean());

        String page = Http.get(PAGE).body;
        // The default camera password is listed as a row "DEFAULT" / "Camera".
        assertTrue(page, page.contains("10.61.0.1") && page.contains("Axis61") && page.contains("<td>DEFAULT</td><td>Camera</td>"));
        // Neither refused entry may appear on the page.
        assertFalse(page.contains("10.61.0.2") || page.contains("no-ip"));

        api("deleteCameraPassword", "identifier", "10.61.0.1");
        api("deleteManufacturerPassword", "identifier", "Axis61");
        // The default entry is deleted by its type, "Camera".
        api("deleteDefaultPassword", "identifier", "Camera");
        page = Http.get(PAGE).body;
        // All three deletions must take the rows off the page.
        assertFalse(page, page.contains("10.61.0.1") || page.contains("Axis61") || page.contains("<td>DEFAULT</td>"));
    }

    @Test
    public void cameraPasswordServletStoresCameraOrManufacturer() throws Exception {
        // A camera IP gets a JSON answer.
        assertTrue(json(Http.post("/cameraPasswordServlet", "cameraIP", "10.64.0.1", "username", "u", "password", "pw"))
                .get("worked").getAsBoolean());
        Http.Reply manufacturer = Http.post("/cameraPasswordServlet", "manufacturer", "Bosch64", "username", "u", "password", "pw");
        // A manufacturer gets a redirect to the list page instead.
        assertEquals(302, manufacturer.code);
        assertEquals(PAGE.substring(1), manufacturer.location);
        JsonObject bad = json(Http.post("/cameraPasswordServlet", "cameraIP", "no-ip", "username", "u", "password", "pw"));
        assertFalse(bad.get("worked").getAsBoolean());
        // A bad camera IP is reported under errorMessage, not message.
        assertEquals("Error - Failed to save Password", bad.get("errorMessage").getAsString());
        String page = Http.get(PAGE).body;
        assertTrue(page.contains("10.64.0.1") && page.contains("Bosch64"));
    }

    @Test
    public void vmsLoginsBackedUpAndSentToRa() throws Exception {
        // The VMS login is stored on the CA and sent to the RA with the given serial number; the
        // message reports both steps.
        JsonObject vms = json(Http.post("/sendVmsLoginInfo", "raIP", Site.RA, "serialNumber", ra.serial, "login", "vmsadmin", "pass", "pw-vms"));
        assertTrue(vms.get("worked").getAsBoolean());
        assertEquals("Backed up credentials to CA. Saved credentials to RA. ", vms.get("message").getAsString());
        // A database login with server address and port is stored in the same way.
        JsonObject db = json(Http.post("/sendVmsDbLoginInfo", "raIP", Site.RA, "serialNumber", ra.serial, "login", "dbuser",
                "pass", "pw-db", "ipAddress", "10.65.0.9", "port", "1433"));
        assertEquals("Backed up credentials to CA. Saved Credentials to RA. ", db.get("message").getAsString());
        String page = Http.get(PAGE).body;
        // Both logins appear on the list under their type and the RA's serial.
        assertTrue(page.contains("<td>VMS</td><td>" + ra.serial) && page.contains("<td>VMS_DB</td><td>" + ra.serial));
        page = Http.get(VMS_PAGE).body;
        assertTrue(page, page.contains("value=\"vmsadmin\"") && page.contains("value=\"dbuser\"") && page.contains("value=\"10.65.0.9\""));

        // Without login and password only the database address and port are sent.
        JsonObject dbOnly = json(Http.post("/sendVmsDbLoginInfo", "raIP", Site.RA, "serialNumber", ra.serial,
                "ipAddress", "10.65.0.10", "port", "1434"));
        assertEquals("Saved Database Configuration to RA. ", dbOnly.get("message").getAsString());
        // The new database address replaces the old one on the VMS page.
        assertTrue(Http.get(VMS_PAGE).body.contains("value=\"10.65.0.10\""));

        // Three incomplete requests: a blank password, a missing password, and a missing serial
        // number; each must fail the same way.
        for (JsonObject missing : new JsonObject[] {
                json(Http.post("/sendVmsLoginInfo", "raIP", Site.RA, "serialNumber", ra.serial, "login", "vmsadmin", "pass", " ")),
                json(Http.post("/sendVmsDbLoginInfo", "raIP", Site.RA, "serialNumber", ra.serial, "login", "dbuser")),
                json(Http.post("/sendVmsDbLoginInfo", "raIP", Site.RA, "login", "dbuser", "pass", "pw-db"))}) {
            assertFalse(missing.get("worked").getAsBoolean());
            assertEquals("Not enough information", missing.get("message").getAsString());
        }
    }

    @Test
    public void importVmsPasswordsFromTheRa() throws Exception {
        synchronized (ra) {
            ra.credentials.put(new CredentialDto.Key(CredentialPrefix.CAMERA, "10.63.0.1"), JsonParser.parseString("{\"type\":\""
                    + DeviceCredentialDto.class.getName() + "\",\"ipAddress\":\"10.63.0.1\",\"username\":\"v\",\"password\":\"pw\"}")
                    .getAsJsonObject());
        }
        Http.Reply imported = Http.post("/importVmsPassword");
        // The import redirects back to the list page.
        assertEquals(PAGE.substring(1), imported.location);
        String page = Http.get(PAGE).body;
        // The seeded credential must appear on the list with no import error.
        assertTrue(page.contains("10.63.0.1"));
        assertFalse(page.contains("VMS import failed"));
    }

    @Test
    public void modifyVmsCameraPasswordChangesItThroughTheRa() throws Exception {
        // Changing a camera password through the RA redirects to the VMS page.
        Http.Reply changed = Http.post("/modifyVmsCameraPassword", "raIP", Site.RA, "cameraIP", "10.66.0.1", "cameraNewPassword", "pw-new");
        assertEquals(VMS_PAGE.substring(1), changed.location);
        // The RA received the new password.
        assertEquals("pw-new", sentToRa("10.66.0.1").get("password").getAsString());
        String page = Http.get(VMS_PAGE).body;
        assertTrue(page.contains("Successfully changed the Vms camera password!"));
        assertFalse(page.contains("Error:"));
        // The success message is shown once; a second load no longer has it.
        assertFalse(Http.get(VMS_PAGE).body.contains("Successfully"));
        // The changed credential is also kept on the CA.
        assertTrue(Http.get(PAGE).body.contains("10.66.0.1"));
    }

    @Test
    public void raThatIsDownIsReported() throws Exception {
        // A stored camera password gives the push something to send.
        api("addCameraPassword", "cameraIP", "10.62.0.1", "username", "cam", "password", "pw-62");
        // Registers a second RA at an address where nothing answers.
        Http.post("/managesysteminfo", "action", "ADDUPDATE", "ipAddress", DOWN_RA, "systemName", "ra-down", "description", "");
        try {
            JsonObject pushed = api("pushBackups");
            assertFalse(pushed.get("worked").getAsBoolean());
            // One unreachable RA makes the whole push report failure.
            assertEquals("Error - Some RAs failed to store backup", pushed.get("message").getAsString());
            String details = pushed.get("details").getAsString();
            // The details name only the RA that failed.
            assertTrue(details, details.contains("ra-down") && !details.contains("ra1"));
            // The reachable RA still got the backup.
            assertEquals("pw-62", sentToRa("10.62.0.1").get("password").getAsString());

            Http.post("/importVmsPassword");
            // The import reports the error from the unreachable RA.
            assertTrue(Http.get(PAGE).body.contains("VMS import failed: VMS is not supported"));

            Http.post("/modifyVmsCameraPassword", "raIP", DOWN_RA, "cameraIP", "10.62.0.2", "cameraNewPassword", "pw");
            String vmsPage = Http.get(VMS_PAGE).body;
            // the RA took no change: none is stored here, none reported
            assertTrue(vmsPage.contains("Error: VMS is not supported") && !vmsPage.contains("Successfully"));
            // A change the RA did not take is not stored on the CA.
            assertFalse(Http.get(PAGE).body.contains("10.62.0.2"));
        } finally {
            String id = Pages.db("select id from systeminfo where systemName = 'ra-down'").get(0);
            Http.post("/managesysteminfo", "action", "DELETE", "systemId", id, "ipAddress", DOWN_RA);
        }
    }

    @Test
    public void vulnerablePasswordCheckIsPushedToTheRas() throws Exception {
        // Taken before the trigger, so an earlier run's timestamp cannot satisfy the check.
        long start = System.currentTimeMillis();
        String page = Http.postFrom(PAGE.substring(1), PAGE, "triggerVulnerableCheck", "true").body;
        assertTrue(page, page.contains("Vulnerable password check triggered"));
        for (int i = 0; i < 100; i++) {
            JsonElement config;
            synchronized (ra) {
                config = ra.siteConfig;
            }
            if (config != null && config.getAsJsonObject().has("triggeredEvents")) {
                // triggeredEvents is itself JSON held as a string, so it is parsed a second time.
                JsonObject events = JsonParser.parseString(config.getAsJsonObject().get("triggeredEvents").getAsString()).getAsJsonObject();
                // The event's timestamp must be no earlier than start, e.g. start 1000 and event
                // 1005 pass, event 990 does not.
                if (events.has("HTTP_CAMERA_VULN_CHECK") && events.get("HTTP_CAMERA_VULN_CHECK").getAsLong() >= start) {
                    return;
                }
            }
            Thread.sleep(200);
        }
        // Reached only when no matching config arrived within the polling time.
        throw new AssertionError("The RA got no site config with the vulnerable-password check");
    }
}
