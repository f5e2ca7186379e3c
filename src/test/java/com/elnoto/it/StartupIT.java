package com.elnoto.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;

import org.junit.Test;

/** The deployed WAR (cargo, port 10101) starts its jobs and answers the VNN status. */
public class StartupIT {

    static final String BASE = "http://127.0.0.1:10101";

    static String post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    @Test
    public void startsJobsAndAnswersVnnStatus() throws Exception {
        JsonObject status = JsonParser.parseString(post("/getVNNStatus", "")).getAsJsonObject();
        assertTrue(status.has("vnn"));
        assertTrue(status.has("internet"));
        assertEquals(false, status.getAsJsonObject("proxy1").get("worked").getAsBoolean());

        String log = new String(Files.readAllBytes(Paths.get(System.getProperty("collectoragent.workdir"),
                "logs", "collectoragent.log")), StandardCharsets.UTF_8);
        assertTrue(log.contains("Started Scheduler"));
        for (String line : log.split("\n")) {
            assertFalse(line, line.contains(" ERROR ") && line.contains("QuartzListener"));
        }
    }
}
