/*
 * Runs job and service beans taken from JobsFixture directly, without the scheduler, against
 * VnnStandIn and RaStandIn from StandIns. The tests check what reached the VNN through blobs(from,
 * command) and what was stored through ConfigDao, CacheDao and SystemInfoDao. Tests that look at
 * uploads first record vnn.blobs.size(), so only blobs sent afterwards are examined. Any change to
 * shared VNN, RA, proxy or config state is undone in a finally block, because all tests use the
 * same beans and database. The last tests check the scheme used for a VNN address without one, and
 * how ProxyClass hands proxy credentials to java.net.Authenticator.
 */
package com.elnoto.jobs;

import static com.elnoto.jobs.JobsFixture.await;
import static com.elnoto.jobs.JobsFixture.bean;
import static com.elnoto.jobs.JobsFixture.blobs;
import static com.elnoto.jobs.JobsFixture.config;
import static com.elnoto.jobs.JobsFixture.ra;
import static com.elnoto.jobs.JobsFixture.raStandIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cysalio.quartz.RaDiscoveryJob;
import com.cysalio.quartz.ShareConfigToRAs;
import com.cysalio.quartz.SiteKeepAliveJob;
import com.cysalio.quartz.UploadCacheJob;
import com.cysalio.updatetools.UpdateTools;
import com.cysalio.utils.DiscoverRA;
import com.cysalio.utils.RaCaUpdateAndSend;
import com.elnoto.api.controllers.CASendController;
import com.elnoto.config.CaConfigKeys;
import com.elnoto.db.cache.CacheDao;
import com.elnoto.db.config.ConfigDao;
import com.elnoto.db.proxy.ProxyDao;
import com.elnoto.db.systeminfo.SystemInfoDao;
import com.elnoto.db.systeminfo.SystemInfoDto;
import com.elnoto.libraries.utils.VnnContact;
import com.elnoto.libraries.utils.ZipUtils;
import com.elnoto.utils.ProxyClass;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.Authenticator;
import java.net.Authenticator.RequestorType;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;

import stubs.RaStandIn;
import stubs.StandIns;
import stubs.VnnStandIn;

/** RaDiscoveryJob (updates, collection, VNN settings), UploadCacheJob, SiteKeepAliveJob, ShareConfigToRAs. */
public class CollectionJobsTest extends JobsFixture {

    /**
     * Used as a VNN setting and as a config value; it must come back as exactly the same string.
     */
    private static final String PARAMS = "{\"maxMemoryValueCa\":\"512\"}";
    /**
     * Compared after parsing on the RA side, so only the JSON content has to match.
     */
    private static final String EVENTS = "{\"motion\":\"1700000000000\"}";

    /** The RA of 127.0.0.1 in a blob's site, or null. */
    private static JsonObject collectedRa(JsonObject blob) {
        // A blob without a site yields an empty array, so the method returns null instead of
        // throwing.
        JsonArray ras = blob.has("site") ? blob.getAsJsonObject("site").getAsJsonArray("recordingAgents") : new JsonArray();
        for (int i = 0; i < ras.size(); i++) {
            if (JobsFixture.RA.equals(ras.get(i).getAsJsonObject().get("ipAddr").getAsString())) {
                return ras.get(i).getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void discoveryInstallsOfferedRaUpdateCollectsAndStoresVnnSettings() throws Exception {
        RaStandIn ra = raStandIn();
        VnnStandIn vnn = StandIns.vnn();
        // The RA starts at 1.0.0 and the VNN offers 1.1.0, so the discovery job has an update to
        // install.
        ra.version = "1.0.0";
        vnn.offerUpdate("1.1.0", null);
        vnn.settings.put("sitePollingInterval", "30");
        vnn.settings.put("customAgentParams", PARAMS);
        vnn.settings.put("triggeredEvents", EVENTS);
        config(CaConfigKeys.lastSendStartDate, "0");
        // Only blobs after this index belong to this test.
        int from = vnn.blobs.size();
        RaCaUpdateAndSend send = bean(RaCaUpdateAndSend.class);
        // A send already in progress would make the wait below meaningless, so the test fails at
        // once instead.
        assertFalse("a send ran in the last minute", send.isRunning());
        ConfigDao configDao = bean(ConfigDao.class);
        try {
            bean(RaDiscoveryJob.class).execute(null);
            // Waits up to 60 seconds until a new blob has arrived and the send reports 100
            // percent.
            assertTrue(await(() -> vnn.blobs.size() > from && send.getCurrentPercentage() == 100, 60000));
            assertEquals("1.1.0", ra.version);
            assertTrue(new File(UpdateTools.getRACAFilesPath(), "RA-1.1.0.zip").isFile());
            JsonObject collected = null;
            // Keeps the RA from the last blob that has one; for blobs [A with the RA, B without],
            // it keeps A's.
            for (JsonObject blob : blobs(from, null)) {
                collected = collectedRa(blob) == null ? collected : collectedRa(blob);
            }
            assertEquals("1.1.0", collected.get("version").getAsString());
            // The VNN setting sitePollingInterval is stored under intervalLength, and
            // triggeredEvents under TRIGGERED_EVENTS.
            assertEquals("30", configDao.getValueByKey(CaConfigKeys.intervalLength));
            assertEquals(PARAMS, configDao.getValueByKey("customAgentParams"));
            assertEquals(EVENTS, configDao.getValueByKey("TRIGGERED_EVENTS"));
            assertEquals(100, bean(CASendController.class).fullSendStatus().get("percentComplete").getAsInt());
        } finally {
            vnn.update = null;
            vnn.settings.clear();
            // 20 is the intervalLength the other tests expect; setting config keys to null removes
            // the stored settings.
            config(CaConfigKeys.intervalLength, "20");
            config("customAgentParams", null);
            config("TRIGGERED_EVENTS", null);
        }
    }

    @Test
    public void raUpdatesSkipRasThatDontAllowThem() throws Exception {
        SystemInfoDao ras = bean(SystemInfoDao.class);
        SystemInfoDto row = ras.get(ra());
        // Turns off allowUpdates for the RA row in the database, leaving the RA itself untouched.
        row.setAllowUpdates(false);
        ras.updateSystemInfo(row);
        raStandIn().version = "1.0.0";
        StandIns.vnn().offerUpdate("1.1.0", null);
        UpdateTools updates = bean(UpdateTools.class);
        try {
            // Even with 1.1.0 on offer, no update is reported, because the only RA does not allow
            // updates.
            assertFalse(updates.askVnnForUpdates());
            updates.performUpdates(false);
            assertFalse(updates.getRAUpdated());
            assertEquals("1.0.0", raStandIn().version);
        } finally {
            StandIns.vnn().update = null;
            // The same row object is written back with updates allowed, so other tests see the RA
            // as it was.
            row.setAllowUpdates(true);
            ras.updateSystemInfo(row);
        }
    }

    @Test
    public void collectionIsCachedWhileVnnIsDownAndUploadedOldestFirstLater() throws Exception {
        VnnStandIn vnn = StandIns.vnn();
        CacheDao cache = bean(CacheDao.class);
        UploadCacheJob upload = bean(UploadCacheJob.class);
        vnn.down = true;
        try {
            long before = cache.getCacheCount();
            // The second argument is false; with the VNN down, the collection result goes into the
            // cache.
            bean(DiscoverRA.class).runDiscovery(Collections.singletonList(ra()), false);
            // Inserted after the collection, so this item is the newer of the two.
            cache.insertCacheItem(ZipUtils.zipCompress("{\"Command\":\"CACHED_LATER\"}"));
            upload.execute(null);
            // Two more items than before, one from the collection and one inserted; upload keeps
            // both while the VNN is down.
            assertEquals("kept while the VNN is down", before + 2, cache.getCacheCount());
        } finally {
            vnn.down = false;
        }
        int from = vnn.blobs.size();
        // With the VNN back up, one run empties the cache.
        upload.execute(null);
        assertTrue(cache.isEmpty());
        List<JsonObject> sent = blobs(from, null);
        int collected = -1;
        int later = -1;
        for (int i = 0; i < sent.size(); i++) {
            // The first blob with the RA and the last CACHED_LATER blob are compared; for sent =
            // [collection, CACHED_LATER], that gives 0 < 1.
            collected = collected < 0 && collectedRa(sent.get(i)) != null ? i : collected;
            later = sent.get(i).has("Command") && "CACHED_LATER".equals(sent.get(i).get("Command").getAsString()) ? i : later;
        }
        assertTrue(collected + " " + later, collected >= 0 && collected < later);
    }

    @Test
    public void uploadStopsAtACachedItemTheVnnDoesNotConfirm() throws Exception {
        CacheDao cache = bean(CacheDao.class);
        // The item holds JSON that is cut off, which the VNN does not confirm.
        cache.insertCacheItem(ZipUtils.zipCompress("{\"Command\":"));
        ExecutorService run = Executors.newSingleThreadExecutor();
        try {
            // Run on its own thread with a 30-second limit, so a hanging upload fails with a
            // TimeoutException instead of blocking the test run.
            run.submit((Callable<Void>) () -> {
                bean(UploadCacheJob.class).execute(null);
                return null;
            }).get(30, TimeUnit.SECONDS);
            assertEquals("kept for a later run", 1, cache.getCacheCount());
        } finally {
            // Removes the oldest cache item so later tests start from an empty cache; shutdownNow
            // interrupts the job if it is still running.
            cache.deleteCacheItemById(cache.getOldestCacheItem().getId());
            run.shutdownNow();
        }
    }

    @Test
    public void keepAliveReachesVnnWithoutEmailAddressVmsAndDebug() throws Exception {
        int from = StandIns.vnn().blobs.size();
        bean(SiteKeepAliveJob.class).execute(null);
        // Exactly one KEEP_ALIVE blob must arrive for one run of the job.
        List<JsonObject> sent = blobs(from, "KEEP_ALIVE");
        assertEquals(1, sent.size());
        JsonObject site = sent.get(0).getAsJsonObject("site");
        assertTrue(site.has("siteKey"));
        for (String gone : new String[] {"siteEmail", "siteAddress", "siteVMS"}) {
            assertFalse(gone, site.has(gone));
        }
        // debug is still sent, but as an empty object.
        assertEquals(0, site.getAsJsonObject("debug").size());
    }

    @Test
    public void shareConfigSendsFastAlertIntervalParamsAndEventsToTheRas() throws Exception {
        // Cleared first, so the assertions below can only see a push from this run.
        raStandIn().siteConfig = null;
        config(CaConfigKeys.CAMERA_FAST_ALERT, "120");
        config("customAgentParams", PARAMS);
        config("TRIGGERED_EVENTS", EVENTS);
        try {
            bean(ShareConfigToRAs.class).execute(null);
        } finally {
            // Restored before the assertions; the pushed config was already recorded on the RA, so
            // the checks are not affected.
            config(CaConfigKeys.CAMERA_FAST_ALERT, "-1");
            config("customAgentParams", null);
            config("TRIGGERED_EVENTS", null);
        }
        JsonObject sent = raStandIn().siteConfig.getAsJsonObject();
        assertEquals(120, sent.get("cameraFastPollSecondsInterval").getAsInt());
        assertEquals(PARAMS, sent.get("customAgentParams").getAsString());
        // The RA receives triggeredEvents as a string; parsing both sides ignores spacing and
        // formatting.
        assertEquals(JsonParser.parseString(EVENTS), JsonParser.parseString(sent.get("triggeredEvents").getAsString()));
    }

    @Test
    public void compressedUploadToAVnnAddressWithoutSchemeUsesHttps() throws Exception {
        VnnContact vnnContact = bean(VnnContact.class);
        // Loopback with a backlog of 1 and a 15-second accept timeout, so the test fails with a
        // SocketTimeoutException if no connection comes.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(15000);
            String address = "127.0.0.1:" + server.getLocalPort();
            // Sent on another thread, because the call would wait for a reply this socket never
            // gives.
            new Thread(() -> vnnContact.sendCompressedDataToVnn(ZipUtils.zipCompress("{}"), address)).start();
            try (Socket client = server.accept()) {
                // A TLS connection opens with a record whose first byte is 0x16, while a plain
                // HTTP request would start with a method letter.
                assertEquals("a TLS handshake record", 0x16, client.getInputStream().read());
            }
        }
    }

    /**
     * Asks the JVM's default Authenticator for credentials as if the given host and port needed
     * them; the JDK returns null when no default is set or the authenticator declines.
     */
    private static PasswordAuthentication askCredentials(RequestorType type) {
        return Authenticator.requestPasswordAuthentication("reader.vnn.example", null, 443, "https", "realm", "basic",
                null, type);
    }

    @Test
    public void proxyCredentialsAreGivenToTheProxyOnly() throws Exception {
        ProxyClass proxy = bean(ProxyClass.class);
        // SetProxyInfo is given the password in Base64 form.
        proxy.SetProxyInfo("127.0.0.1", 3128, "user", Base64.getEncoder().encodeToString("pw".getBytes("UTF-8")));
        try {
            proxy.init();
            // After init the default Authenticator gives the proxy user for proxy requests and
            // returns null for server requests, so the credentials go to the proxy only.
            assertEquals("user", askCredentials(RequestorType.PROXY).getUserName());
            assertNull(askCredentials(RequestorType.SERVER));
            // Setting up an HttpClient for a VNN address must not change what the Authenticator
            // answers.
            proxy.setUpProxy(new DefaultHttpClient(), "https://reader.vnn.example");
            assertEquals("user", askCredentials(RequestorType.PROXY).getUserName());
            assertNull(askCredentials(RequestorType.SERVER));
        } finally {
            bean(ProxyDao.class).clearProxyInfo();
            proxy.init();
            Authenticator.setDefault(null);
            for (String key : new String[] {"java.net.useSystemProxies", "http.proxyHost", "http.proxyPort",
                    "https.proxyHost", "https.proxyPort", "http.proxyUser", "http.proxyPassword"}) {
                System.clearProperty(key);
            }
        }
    }
}
