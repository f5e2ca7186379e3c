/*
 * Smoke test of the deployed WAR: /getVNNStatus must answer with vnn and internet members and
 * report proxy1 as not worked. The CA's log under collectoragent.workdir must also show that the
 * scheduler started, with no ERROR line from QuartzListener. It needs nothing from Site.prepare,
 * so it holds whichever test runs first.
 */
package com.elnoto.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** The deployed WAR (cargo, port 10101) starts its jobs and answers the VNN status. */
public class StartupIT {

    @Test
    public void startsJobsAndAnswersVnnStatus() throws Exception {
        // Posts to /getVNNStatus with no form fields; the reply groups each check under its own
        // member.
        JsonObject status = JsonParser.parseString(Http.post("/getVNNStatus").body).getAsJsonObject();
        assertTrue(status.has("vnn"));
        assertTrue(status.has("internet"));
        assertEquals(false, status.getAsJsonObject("proxy1").get("worked").getAsBoolean());

        String log = new String(Files.readAllBytes(Paths.get(System.getProperty("collectoragent.workdir"),
                "logs", "collectoragent.log")), StandardCharsets.UTF_8);
        // "Started Scheduler" in the log shows that the jobs were started.
        assertTrue(log.contains("Started Scheduler"));
        // Checks each line on its own, so the ERROR marker and the listener name have to occur on
        // the same line to fail the test.
        for (String line : log.split("\n")) {
            assertFalse(line, line.contains(" ERROR ") && line.contains("QuartzListener"));
        }
    }
}
