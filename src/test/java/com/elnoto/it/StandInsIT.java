/*
 * Checks that the CA reaches the RA by asking /getRAInfo for Site.RA and expecting raUp to be
 * true, then searching the CA's log file for the version line it wrote. The expected version is
 * read from the RaStandIn, so the test follows whatever version that object holds.
 */
package com.elnoto.it;

import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import stubs.StandIns;

/** The CA, pointed at the stand-ins, reaches the RA stand-in and reads its version. */
public class StandInsIT {

    @Test
    public void caReadsTheRaVersion() throws Exception {
        Site.prepare();
        // The reply to /getRAInfo is a JSON object whose raUp flag tells whether the RA answered.
        JsonObject info = JsonParser.parseString(Http.post("/getRAInfo", "raIP", Site.RA).body)
                .getAsJsonObject();
        assertTrue(info.toString(), info.get("raUp").getAsBoolean());
        String log = new String(Files.readAllBytes(Paths.get(System.getProperty("collectoragent.workdir"),
                "logs", "collectoragent.log")), StandardCharsets.UTF_8);
        assertTrue(log.matches("(?s).*Ver value: \\S*/" + Site.RA + " " + StandIns.ra(Site.RA).version + "\\s.*"));
    }
}
