/*
 * Tests how the CA manages RAs and the switches, devices and storage machines they hold. Each test
 * posts to the CA through Http and then checks what the RaStandIn returned by StandIns.ra holds in
 * its switches, devices, storStacs and credentials, and, where the CA keeps data itself, its
 * database rows. Before each test, prepare runs Site.prepare and then fetches that RA object. The
 * page sent as Referer picks the reply: Modify pages get a 302 back to themselves, while
 * Switches.jsp, IoTDevices.jsp and StorStac.jsp get JSON carrying an error message. Several tests
 * also reload a Modify page to see that it lists the new item.
 */
package com.elnoto.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import stubs.RaStandIn;
import stubs.StandIns;

/** RAs and what they manage (switches, IoT devices, StorStacs), run from the Modify pages against the RA stand-in. */
public class RaDevicesIT {

    private static final String SWITCHES = "ModifySwitchAddresses.jsp";
    private static final String DEVICES = "ModifyIOTDevices.jsp";
    private static final String STORSTACS = "ModifyStorStacAddresses.jsp";
    /**
     * The RA's base URI in the form the /addMultiple calls send as raServerAddress.
     */
    private static final String RA_URI = "http://" + Site.RA + ":" + RaStandIn.PORT;

    private RaStandIn ra;

    @Before
    public void prepare() throws Exception {
        Site.prepare();
        ra = StandIns.ra(Site.RA);
    }

    /** The item the RA holds with that ip (null when none). */
    private JsonObject held(Iterable<JsonObject> items, String ip) {
        // Locks the RA object, the same lock raInfoTellsWhatTheRaHolds takes while seeding the
        // lists, so the scan never overlaps that seeding.
        synchronized (ra) {
            for (JsonObject item : items) {
                if (ip.equals(item.get("ip").getAsString())) {
                    return item;
                }
            }
        }
        return null;
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    public void addsUpdatesAndDeletesRas() throws Exception {
        // A second RA on another loopback address. The MAC and serial the CA stores for "ra2" are
        // exactly the values given here, so the CA reads them from the RA when it adds it.
        RaStandIn second = new RaStandIn("127.0.0.2", "1.0.0", "02:00:7F:00:00:02", "RA-SERIAL-2");
        second.start();
        // Adds with an empty description; success is read from the "worked" flag of the JSON
        // reply.
        assertTrue(json(Http.post("/managesysteminfo", "action", "ADDUPDATE", "ipAddress", "127.0.0.2",
                "systemName", "ra2", "description", "").body).get("worked").getAsBoolean());
        assertEquals(Collections.singletonList("02:00:7F:00:00:02 RA-SERIAL-2"),
                Pages.db("select macAddress || ' ' || v2SerialNum from systeminfo where systemName = 'ra2'"));

        // The delete needs the database id as well as the RA's ip and name.
        String id = Pages.db("select id from systeminfo where systemName = 'ra2'").get(0);
        Http.post("/systemInfo/manage", "action", "DELETE", "systemId", id, "ipAddress", "127.0.0.2", "systemName", "ra2");
        assertEquals(Collections.emptyList(), Pages.db("select id from systeminfo where systemName = 'ra2'"));

        // A name that cannot resolve is refused, with the exact message in errorMessage.
        JsonObject bad = json(Http.post("/managesysteminfo", "action", "ADDUPDATE", "ipAddress", "no such host.invalid").body);
        assertFalse(bad.get("worked").getAsBoolean());
        assertEquals("Invalid hostname or IP address", bad.get("errorMessage").getAsString());
    }

    @Test
    public void raInfoTellsWhatTheRaHolds() throws Exception {
        // Seeds all four collections directly under the RA's lock, then asks the CA what it sees.
        synchronized (ra) {
            ra.switches.add(json("{\"ip\":\"10.7.0.1\",\"probeType\":\"PING\"}"));
            ra.devices.add(json("{\"id\":7001,\"ip\":\"10.7.0.2\",\"type\":\"com.elnoto.v2.libraries.jsonobjects.ipdevice.iot.IoTDevice\"}"));
            ra.devices.add(json("{\"id\":7002,\"ip\":\"10.7.0.3\",\"type\":\"com.elnoto.v2.libraries.discovery.camera.MobotixCamera\"}"));
            ra.storStacs.put("10.7.0.4", "admin pw");
        }
        JsonObject info = json(Http.postFrom("index.jsp", "/getRAInfo", "raIP", Site.RA).body);
        assertTrue(info.get("raUp").getAsBoolean());
        assertTrue(info.get("hostUp").getAsBoolean());
        assertTrue(info.get("switches").getAsString().contains("10.7.0.1"));
        assertTrue(info.get("devices").getAsString().contains("10.7.0.2"));
        // The device whose type is a camera class is listed under its own camera key and not under
        // devices, so the CA splits the list by the "type" member.
        assertFalse(info.get("devices").getAsString().contains("10.7.0.3"));
        assertTrue(info.get("mobotixCameras").getAsString().contains("10.7.0.3"));
        assertTrue(info.get("storStacIPs").getAsString().contains("10.7.0.4"));
    }

    private static Http.Reply addSwitch(String page, String ip, String... snmpv3) throws Exception {
        // Sixteen fixed strings for an SNMPv3 switch. The snmpv3 pairs are appended after them, so
        // a caller can add the two passwords (giving 20 entries) or leave them out. Either way the
        // count stays even, as Http.form needs.
        String[] pairs = {"raIP", Site.RA, "switchIP", ip, "switchPort", "161", "probeType", "SNMPv3",
            "switchOidGroup", "", "username", "snmpuser", "authProtocol", "SHA", "privacyProtocol", "AES"};
        String[] all = new String[pairs.length + snmpv3.length];
        System.arraycopy(pairs, 0, all, 0, pairs.length);
        System.arraycopy(snmpv3, 0, all, pairs.length, snmpv3.length);
        return Http.postFrom(page, "/addswitch", all);
    }

    @Test
    public void addsAndDeletesSwitches() throws Exception {
        Http.Reply reply = addSwitch(SWITCHES, "10.1.0.1", "authPassword", "a-secret", "privacyPassword", "p-secret");
        assertEquals(302, reply.code);
        assertTrue(reply.location.endsWith(SWITCHES));
        // After one add, the RA holds the switch with its auth protocol, the CA keeps one config
        // row keyed by the switch address, and the RA receives the auth password among its
        // credentials.
        assertEquals("SHA", held(ra.switches, "10.1.0.1").get("authProtocol").getAsString());
        assertEquals(1, Pages.db("select key from config where key = 'CRED_SNMP_AUTH:10.1.0.1'").size());
        assertTrue(ra.credentials.toString().contains("a-secret"));
        assertTrue(Http.get("/" + SWITCHES).body.contains("10.1.0.1"));

        // the Switches page gets JSON; the RA's error codes give their messages
        JsonObject noPing = json(addSwitch("Switches.jsp", "0.0.0.0").body);
        assertEquals("Error - The given IP is not pingable", noPing.get("errorMessage").getAsString());
        JsonObject noSnmp = json(addSwitch("Switches.jsp", "10.1.0.2").body);
        assertEquals("Error - The given IP is pingable but failed to connect via SNMP", noSnmp.get("errorMessage").getAsString());
        assertNull(held(ra.switches, "10.1.0.2"));

        // The switch delete takes the address in a field named storstacip.
        assertEquals(302, Http.postFrom(SWITCHES, "/deleteswitch", "raIP", Site.RA, "storstacip", "10.1.0.1").code);
        assertNull(held(ra.switches, "10.1.0.1"));
    }

    @Test
    public void addsEditsAndDeletesIotDevices() throws Exception {
        // a PING probe drops the SNMP settings
        assertEquals(302, Http.postFrom(DEVICES, "/addiotdevice", "raIP", Site.RA, "deviceID", "", "deviceIP", "10.2.0.1",
                "deviceName", "door", "deviceType", "sensor", "description", "d", "probeType", "PING", "devicePort", "161",
                "commString", "public", "deviceOidGroup", "grp").code);
        // The record the RA holds, not anything in the CA, shows which SNMP settings survived.
        JsonObject device = held(ra.devices, "10.2.0.1");
        assertFalse(device.has("snmpPort"));
        // The community string and OID group were sent but arrive empty, and snmpPort is absent.
        assertEquals("", device.get("commString").getAsString() + device.get("oidGroup").getAsString());
        assertTrue(Http.get("/" + DEVICES).body.contains("door"));

        // Passing the held id makes this an edit of the same device rather than a second one, so
        // held finds the updated record under the same ip.
        Http.postFrom(DEVICES, "/addiotdevice", "raIP", Site.RA, "deviceID", device.get("id").getAsString(), "deviceIP",
                "10.2.0.1", "deviceName", "gate", "probeType", "SNMPv2c", "devicePort", "1161", "commString", "public");
        device = held(ra.devices, "10.2.0.1");
        assertEquals("gate 1161", device.get("deviceName").getAsString() + " " + device.get("snmpPort").getAsString());

        // A multicast address is refused with the not-pingable message, returned as JSON because
        // the Referer is IoTDevices.jsp.
        JsonObject failed = json(Http.postFrom("IoTDevices.jsp", "/addiotdevice", "raIP", Site.RA, "deviceIP", "224.0.0.9",
                "probeType", "PING").body);
        assertEquals("Error - The given IP is not pingable", failed.get("errorMessage").getAsString());

        assertEquals(302, Http.postFrom(DEVICES, "/deletedevice", "raIP", Site.RA, "storstacip", "10.2.0.1").code);
        assertNull(held(ra.devices, "10.2.0.1"));
    }

    @Test
    public void multiAddAddsAndDeletesDevices() throws Exception {
        // The method query parameter selects the action. This call sends a url-encoded form, while
        // the camera call below sends JSON.
        JsonObject added = json(Http.post("/addMultiple?method=addIoTDevice", "raServerAddress", RA_URI, "ip", "10.3.0.1",
                "deviceName", "meter").body);
        assertTrue(added.toString(), added.get("worked").getAsBoolean());
        assertTrue(held(ra.devices, "10.3.0.1").get("type").getAsString().endsWith("IoTDevice"));

        String camera = "{\"raServerAddress\":\"" + RA_URI + "\",\"ip\":\"10.3.0.2\",\"credentials\":[{\"type\":"
                + "\"com.elnoto.v2.libraries.jsonobjects.devicemanagment.DeviceCredentialDto\",\"ipAddress\":\"10.3.0.2\","
                + "\"username\":\"admin\",\"password\":\"cam-secret\"}]}";
        // The camera travels as a JSON body with a typed credentials list, and the CA then keeps
        // one config row keyed by the camera's IP.
        assertTrue(json(Http.postBody("/addMultiple?method=addMobotixCamera", "application/json", camera).body)
                .get("worked").getAsBoolean());
        assertTrue(held(ra.devices, "10.3.0.2").get("type").getAsString().endsWith("MobotixCamera"));
        assertEquals(1, Pages.db("select key from config where key = 'CRED_CAMERA:10.3.0.2'").size());

        String id = held(ra.devices, "10.3.0.1").get("id").getAsString();
        assertTrue(json(Http.post("/addMultiple?method=deleteDevice", "raServerAddress", RA_URI, "id", id).body)
                .get("worked").getAsBoolean());
        assertNull(held(ra.devices, "10.3.0.1"));
        // A non-numeric id is refused, with the text under the key "message" rather than
        // errorMessage.
        JsonObject bad = json(Http.post("/addMultiple?method=deleteDevice", "raServerAddress", RA_URI, "id", "x").body);
        assertEquals("Unable to validate device id", bad.get("message").getAsString());
    }

    @Test
    public void importsDevicesReportingUnknownOidGroups() throws Exception {
        // Creates collection "Ups". The first CSV row names "ups" in lower case, yet the device
        // gets "Ups", so the group lookup ignores case.
        Http.postFrom("ModifyOIDCollections.jsp", "/addoidservlet", "oidCollection", "Ups", "oid", "1.3.6.1.33",
                "attr_perf", "ATTRIBUTE");
        // The raIP query parameter picks the RA, and the header names the eight columns read in
        // that order.
        Http.Reply reply = Pages.upload("/importiotdevice?raIP=" + Site.RA, "ip,name,type,probe,description,port,community,oids\r\n"
                + "10.4.0.1,ups,power,SNMPv2c,rack,161,public,ups\r\n"
                + "10.4.0.2,fan,air,SNMPv2c,rack,161,public,NoSuchGroup\r\n"
                + "10.4.0.3,lamp,light\r\n" // stops early: the import ends here
                + "10.4.0.4,pump,water,PING,basement\r\n");
        assertEquals(302, reply.code);
        assertEquals("Ups", held(ra.devices, "10.4.0.1").get("oidGroup").getAsString());
        // The row with the unknown group is not sent to the RA, and the row after the short one is
        // not imported either.
        assertNull(held(ra.devices, "10.4.0.2"));
        assertNull(held(ra.devices, "10.4.0.4"));
        String page = Http.get("/" + DEVICES).body;
        // The report prints each refused row as a slash, the ip, a space and the group it named.
        assertTrue(page, page.contains("OID GROUP NOT VALID : <br>/10.4.0.2 NoSuchGroup<br>"));
    }

    @Test
    public void addsAndDeletesStorStacs() throws Exception {
        // The RA ends up holding login and password joined by one space under the machine's IP, as
        // the next assertion shows.
        Http.Reply reply = Http.postFrom(STORSTACS, "/addstorstacmachine", "raIP", Site.RA, "SSIP", "10.5.0.1",
                "SSLogin", "admin", "SSPass", "ss-secret");
        assertEquals(302, reply.code);
        assertEquals("admin ss-secret", ra.storStacs.get("10.5.0.1"));
        assertTrue(Http.get("/" + STORSTACS).body.contains("10.5.0.1"));

        // the StorStac page gets JSON: the RA refuses a second add; a login with whitespace is refused by the CA
        JsonObject again = json(Http.postFrom("StorStac.jsp", "/addstorstacmachine", "raIP", Site.RA, "SSIP", "10.5.0.1",
                "SSLogin", "admin", "SSPass", "x").body);
        // On this page the failure text is under errorDetails. Adding the same IP twice is refused
        // by the RA.
        assertEquals("Ensure that all your information is correct", again.get("errorDetails").getAsString());
        JsonObject spaced = json(Http.postFrom("StorStac.jsp", "/addstorstacmachine", "raIP", Site.RA, "SSIP", "10.5.0.2",
                "SSLogin", "ad min", "SSPass", "x").body);
        // A login containing whitespace is refused by the CA, whose messages are prefixed "CA:",
        // and nothing reaches the RA.
        assertTrue(spaced.get("errorDetails").getAsString().startsWith("CA: StorStac login must not contain whitespace"));
        assertFalse(ra.storStacs.containsKey("10.5.0.2"));

        // This delete also takes the address in storstacip.
        assertEquals(302, Http.postFrom(STORSTACS, "/deletestorstacmachine", "raIP", Site.RA, "storstacip", "10.5.0.1").code);
        assertFalse(ra.storStacs.containsKey("10.5.0.1"));
    }

    @Test
    public void addsFromAClientThatSendsNoReferer() throws Exception {
        // With no Referer, all three adds still succeed and redirect, and the switch add's
        // Location ends with the switches page.
        Http.Reply reply = Http.post("/addswitch", "raIP", Site.RA, "switchIP", "10.6.0.1", "probeType", "PING");
        assertEquals(302, reply.code);
        assertTrue(reply.location.endsWith(SWITCHES));
        assertEquals(302, Http.post("/addiotdevice", "raIP", Site.RA, "deviceIP", "10.6.0.2", "probeType", "PING").code);
        assertEquals(302, Http.post("/addstorstacmachine", "raIP", Site.RA, "SSIP", "10.6.0.3", "SSLogin", "admin",
                "SSPass", "x").code);
        assertNotNull(held(ra.switches, "10.6.0.1"));
        assertNotNull(held(ra.devices, "10.6.0.2"));
        assertTrue(ra.storStacs.containsKey("10.6.0.3"));
    }

    @Test
    public void importRefusesAGroupListNamingAnUnknownGroup() throws Exception {
        // Two collections sharing one OID, so both group names exist before the import.
        for (String group : new String[] {"Pumps", "Valves"}) {
            Http.postFrom("ModifyOIDCollections.jsp", "/addoidservlet", "oidCollection", group, "oid", "1.3.6.1.35",
                    "attr_perf", "ATTRIBUTE");
        }
        // The oids column is quoted so its comma stays inside one field. The first row names both
        // groups in lower case with a space after the comma and is accepted. The second names one
        // unknown group, and the whole row is refused.
        Pages.upload("/importiotdevice?raIP=" + Site.RA, "ip,name,type,probe,description,port,community,oids\r\n"
                + "10.4.1.1,pump,water,SNMPv2c,rack,161,public,\"pumps, valves\"\r\n"
                + "10.4.1.2,tank,water,SNMPv2c,rack,161,public,\"Pumps,NoSuchGroup\"\r\n");
        assertNotNull(held(ra.devices, "10.4.1.1"));
        assertNull(held(ra.devices, "10.4.1.2"));
        String page = Http.get("/" + DEVICES).body;
        // Only the start of the report is checked, up to the refused row's address.
        assertTrue(page, page.contains("OID GROUP NOT VALID : <br>/10.4.1.2 "));
    }
}
