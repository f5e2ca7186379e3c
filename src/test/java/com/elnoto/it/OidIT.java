/*
 * Tests the CA's OID collections by posting forms or a CSV upload as a browser on
 * ModifyOIDCollections.jsp would. Each test then checks the redirect, the oid rows Pages.db reads
 * from the CA's database, and the text of the Modify page fetched afterwards in the same cookie
 * session. Each test writes to its own collection name, so rows from other tests don't change its
 * counts. The page sent as Referer decides the reply form: posts from the Modify page get a 302
 * back to it, and posts from OIDs.jsp get JSON from the same servlet.
 */
package com.elnoto.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** OID collections in the CA's database: added, deleted and imported from ModifyOIDCollections.jsp. */
public class OidIT {

    private static final String PAGE = "ModifyOIDCollections.jsp";

    /**
     * Fills each /addoidservlet field except collection, OID and kind with fixed values, and
     * always sends "ms" as the unit. The page becomes the Referer.
     */
    private static Http.Reply add(String page, String collection, String oid, String kind) throws Exception {
        return Http.postFrom(page, "/addoidservlet", "oidCollection", collection, "oid", oid, "object_descriptor", "d",
                "syntax", "INTEGER", "attr_perf", kind, "perf_unit", "ms");
    }

    @Test
    public void addsOidsKeepingTheUnitOfPerformanceOnly() throws Exception {
        Http.Reply reply = add(PAGE, "addCol", "1.3.6.1.2.1.1", "PERFORMANCE");
        assertEquals(302, reply.code);
        assertTrue(reply.location.endsWith(PAGE));
        add(PAGE, "addCol", "1.3.6.1.2.1.2", "ATTRIBUTE");
        // Ordered by oid, the PERFORMANCE row (.1) keeps "ms", while the ATTRIBUTE row (.2) stores
        // an empty unit even though it also sent "ms".
        assertEquals(Arrays.asList("ms", ""), Pages.db("select perf_unit from oid where oid_Collection = 'addCol' order by oid"));
        assertTrue(Http.get("/" + PAGE).body.contains("1.3.6.1.2.1.2"));

        // the OIDs page gets JSON; an OID that is not dotted digits is refused and not stored
        String json = add("OIDs.jsp", "addCol", "1.3.a", "ATTRIBUTE").body;
        assertTrue(json, json.contains("\"worked\":false") && json.contains("Error - Failed to add OID"));
        // Only the two earlier rows remain, so the refused "1.3.a" stored nothing.
        assertEquals(2, Pages.db("select id from oid where oid_Collection = 'addCol'").size());
        // The same refusal is also reported on the next fetch of the Modify page.
        assertTrue(Http.get("/" + PAGE).body.contains("Please validate the content for OID : 1.3.a"));
    }

    @Test
    public void deletesAnOid() throws Exception {
        add(PAGE, "delCol", "1.3.6.1.9", "ATTRIBUTE");
        String id = Pages.db("select id from oid where oid_Collection = 'delCol'").get(0);
        assertEquals(302, Http.postFrom(PAGE, "/deleteoid", "id", id).code);
        assertEquals(Collections.emptyList(), Pages.db("select id from oid where oid_Collection = 'delCol'"));
    }

    @Test
    public void importsOidsReportingTheInvalidOnes() throws Exception {
        Http.Reply reply = Pages.upload("/importoids", "collection,oid,descriptor,syntax,kind,unit\r\n"
                + "impCol,1.3.6.1.4.1,sysTemp,integer,performance,C\r\n"
                + "impCol,1.3.6.1.4.2\r\n" // stops early: an attribute without descriptor or syntax
                + "impCol,1.3.x,bad,integer,attribute,\r\n");
        assertEquals(302, reply.code);
        // Traced from the CSV: "integer" and "performance" are stored upper-cased and the unit "C"
        // lower-cased. The two-column row gets kind ATTRIBUTE with empty descriptor, syntax and
        // unit, hence the runs of spaces. The "1.3.x" row is not stored.
        assertEquals(Arrays.asList("1.3.6.1.4.1 sysTemp INTEGER PERFORMANCE c", "1.3.6.1.4.2   ATTRIBUTE "),
                Pages.db("select oid || ' ' || object_descriptor || ' ' || syntax || ' ' || attr_perf || ' ' || perf_unit"
                        + " from oid where oid_Collection = 'impCol' order by oid"));
        String page = Http.get("/" + PAGE).body;
        assertTrue(page, page.contains("OID/s NOT VALID : <br>1.3.x impCol<br>"));
        // A second fetch no longer shows the report, so it appears only once.
        assertFalse(Http.get("/" + PAGE).body.contains("NOT VALID"));
    }

    @Test
    public void addsFromAClientThatSendsNoReferer() throws Exception {
        // With no page argument no Referer is sent, yet the redirect still leads to the Modify
        // page.
        Http.Reply reply = Http.post("/addoidservlet", "oidCollection", "refCol", "oid", "1.3.6.1.8", "attr_perf", "ATTRIBUTE");
        assertEquals(302, reply.code);
        assertTrue(reply.location.endsWith(PAGE));
    }

    @Test
    public void importKeepsTheColumnsOfAShortRow() throws Exception {
        Pages.upload("/importoids", "collection,oid,descriptor,syntax,kind,unit\r\n"
                + "partCol,1.3.6.1.5.1,sysName,string\r\n"
                + "partCol,1.3.6.1.5.2,sysLoad,gauge,performance\r\n");
        // Missing trailing columns take defaults: a four-column row gets kind ATTRIBUTE and an
        // empty unit, and a five-column row gets an empty unit.
        assertEquals(Arrays.asList("1.3.6.1.5.1 sysName STRING ATTRIBUTE ", "1.3.6.1.5.2 sysLoad GAUGE PERFORMANCE "),
                Pages.db("select oid || ' ' || object_descriptor || ' ' || syntax || ' ' || attr_perf || ' ' || perf_unit"
                        + " from oid where oid_Collection = 'partCol' order by oid"));
    }
}
