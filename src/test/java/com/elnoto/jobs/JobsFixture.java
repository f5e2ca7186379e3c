package com.elnoto.jobs;

import com.elnoto.db.collectoragent.CollectorAgentDao;
import com.elnoto.db.collectoragent.CollectorAgentDto;
import com.elnoto.db.config.ConfigDao;
import com.elnoto.db.systeminfo.SystemInfoDao;
import com.elnoto.db.systeminfo.SystemInfoDto;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.annotation.Annotation;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.jboss.weld.environment.se.Weld;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.jboss.weld.environment.se.WeldContainer;

import stubs.RaStandIn;
import stubs.StandIns;

/**
 * The CA's beans in Weld SE (over the app's own beans.xml), the stand-ins, a registered site pointed at the
 * VNN stand-in and RA 127.0.0.1, started before and stopped after each test class that extends it.
 */
abstract class JobsFixture {

    static final String RA = "127.0.0.1";
    private static WeldContainer weld;

    @BeforeClass
    public static void start() throws Exception {
        StandIns.startAll();
        weld = new Weld().initialize();
        CollectorAgentDao site = bean(CollectorAgentDao.class);
        // The site and RA rows are inserted only when missing, so a database left by an earlier
        // test class is reused. The VNN URL is set again on every start.
        if (!site.isCollectorConfigured()) {
            CollectorAgentDto dto = new CollectorAgentDto();
            dto.setInputEmail("jobs@site.example");
            dto.setSiteId("site-1");
            dto.setCompanyName("Company");
            dto.setSiteKey(StandIns.SITE_KEY);
            dto.setSiteEmail("jobs@site.example");
            dto.setSiteAddress("1 Main St");
            dto.setSiteVms("vms");
            site.addCollectorAgent(dto);
        }
        site.changeVnnIpAddress(StandIns.VNN_URL);
        SystemInfoDao ras = bean(SystemInfoDao.class);
        if (ras.get(ra()) == null) {
            ras.insertSystemInfo(new SystemInfoDto(null, "ra1", "", ra(), true, SystemInfoDto.OsType.LINUX));
        }
    }

    @AfterClass
    public static void stop() {
        weld.shutdown();
    }

    /**
     * Resolves from the container made in start(); called before start(), weld is still null.
     */
    static <T> T bean(Class<T> type, Annotation... qualifiers) {
        return weld.select(type, qualifiers).get();
    }

    static InetAddress ra() throws Exception {
        return InetAddress.getByName(RA);
    }

    static RaStandIn raStandIn() {
        return StandIns.ra(RA);
    }

    static void config(String key, String value) throws Exception {
        // A null value deletes the key instead of storing it, which is how tests put a setting
        // back to its default.
        if (value == null) {
            bean(ConfigDao.class).deleteById(key);
        } else {
            bean(ConfigDao.class).addOrUpdateKeyValue(key, value);
        }
    }

    /** The VNN's blobs from index `from` on whose Command is the one given (any, for null). */
    static List<JsonObject> blobs(int from, String command) {
        List<JsonObject> found = new ArrayList<>();
        List<String> all = StandIns.vnn().blobs;
        synchronized (all) {
            for (String text : all.subList(from, all.size())) {
                JsonObject blob = JsonParser.parseString(text).getAsJsonObject();
                // && binds tighter than ||, so a null command accepts every blob. Otherwise the
                // blob needs a Command equal to the one given.
                if (command == null || blob.has("Command") && command.equals(blob.get("Command").getAsString())) {
                    found.add(blob);
                }
            }
        }
        return found;
    }

    /** Waits (polling) up to the time for the condition; false when it never held. */
    static boolean await(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline is, so a condition that already holds
        // returns true at once, even with millis 0. Otherwise it is checked again every 100 ms
        // until it holds or the time has passed.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(100);
        }
        return true;
    }
}
