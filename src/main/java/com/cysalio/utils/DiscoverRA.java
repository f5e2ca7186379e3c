/*
 * Asks each given RA for its data with COLLECT_RA_DATA, puts the replies and any queued error
 * texts into the company site object, and uploads it zipped to the VNN. When the VNN does not
 * answer with "Done storing", the zipped blob is stored in the cache table instead. When it does,
 * the polling intervals and other settings in its reply are saved to the config table. SendToVNN
 * reuses the same reply handling for uncompressed JSON.
 */
package com.cysalio.utils;

import com.cysalio.communication.CACommunication;
import com.cysalio.quartz.RecorderAliveCheckJob;
import com.cysalio.vnnreplyjsonobjects.Response;
import com.elnoto.config.CAConfigService;
import com.elnoto.config.CaConfigKeys;
import com.elnoto.db.cache.CacheDao;
import com.elnoto.db.config.ConfigDao;
import com.elnoto.libraries.utils.VnnContact;
import com.elnoto.libraries.utils.ZipUtils;
import com.elnoto.libraries.vnnjsonobjects.CompanyName;
import com.elnoto.utils.CAUtils;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.utils.GsonUtils;

import java.net.InetAddress;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.log4j.Logger;

/**
 * Full RA data collection (COLLECT_RA_DATA) and upload of the site blob to the VNN.
 */
@Default
@ApplicationScoped
public class DiscoverRA {

    private static Logger log = Logger.getLogger(DiscoverRA.class.getName());

    /** Error texts gathered between collections; sent with the next site blob, then cleared. */
    public static List<String> debugErrors = Collections.synchronizedList(new ArrayList<String>());

    @Inject
    private CACommunication caCommunication;
    @Inject
    private CAUtils caUtils;
    @Inject
    private VnnContact vnnContact;
    @Inject
    private CacheDao cacheDao;
    @Inject
    private ConfigDao configDao;
    @Inject
    private RecorderAliveCheckJob recorderAliveCheckJob;

    public void runDiscovery(List<InetAddress> raAddresses, Boolean forceCollection) {
        // A null forceCollection counts as false.
        String command = Boolean.TRUE.equals(forceCollection) ? "COLLECT_RA_DATA FORCE" : "COLLECT_RA_DATA";
        List<RecordingAgentV2> ras = new ArrayList<RecordingAgentV2>();
        for (InetAddress ip : raAddresses) {
            try {
                // RAs are asked one at a time, each call given
                // CAConfigService.timeForRAThreadsToRun as a millisecond limit.
                String reply = caCommunication.sendCommandToRA(ip, command,
                        CAConfigService.timeForRAThreadsToRun, TimeUnit.MILLISECONDS);
                RecordingAgentV2 ra = GsonUtils.getVnnformatGson().fromJson(reply, RecordingAgentV2.class);
                // An empty reply parses to null and is skipped without an error entry.
                if (ra != null) {
                    ras.add(ra);
                }
            } catch (Exception e) {
                log.error("Collecting data from RA " + ip + " failed", e);
                // A failing RA only adds an error text, which travels with this same upload.
                debugErrors.add("COLLECT_RA_DATA " + ip.getHostAddress() + ": " + e);
            }
        }

        CompanyName company = caUtils.generateAndPopulateCompanyName();
        company.site.addAllRecordingAgentV2Dot1(ras);
        // Copy and clear run under the list's own lock, so a text that another thread adds between
        // them is not cleared unsent.
        synchronized (debugErrors) {
            if (!debugErrors.isEmpty()) {
                company.site.addObjectToDebug("debugErrors", new ArrayList<String>(debugErrors));
                debugErrors.clear();
            }
        }
        // Zipped once: the same string is uploaded and, on failure, cached.
        String data = ZipUtils.zipCompress(GsonUtils.getVnnformatGson().toJson(company));
        String reply = null;
        try {
            reply = vnnContact.sendCompressedDataToVnn(data, caUtils.getVNNIP());
        } catch (RuntimeException e) { // e.g. a reply that is not JSON (VnnContact parses each reply)
            log.error("Upload to the VNN failed", e);
        }
        // A null reply from a failed send and any reply without "Done storing" both end in the
        // cache, which shrinkToMaxIfNeeded then trims.
        if (!storedBy(reply)) {
            log.debug("VNN did not store the collection, caching it");
            try {
                cacheDao.insertCacheItem(data);
                cacheDao.shrinkToMaxIfNeeded();
            } catch (SQLException e) {
                log.error("Could not cache the VNN upload", e);
            }
        }
        // Runs whether the upload worked, the caching worked, or neither did.
        recorderAliveCheckJob.postCollectionCachePrep(ras);
    }

    /** Sends the JSON to the VNN; true when it was stored. Both callers pass false for the flag. */
    public boolean SendToVNN(String json, boolean flag) {
        try {
            // Unlike runDiscovery, nothing is cached when the VNN does not store the data.
            return storedBy(vnnContact.sendToVNN(json, caUtils.getVNNIP()));
        } catch (RuntimeException e) {
            log.error("Send to the VNN failed", e);
            return false;
        }
    }

    /** True on "Done storing"; the settings the VNN sends back then go to the config table. */
    private boolean storedBy(String reply) {
        if (reply == null || !reply.contains("Done storing")) {
            return false;
        }
        // Once the VNN has stored the data, the result stays true even if its settings can't be
        // read, so the caller never caches data that is already stored.
        try {
            Response response = GsonUtils.getVnnformatGson().fromJson(reply, Response.class);
            saveSetting(CaConfigKeys.intervalLength, response.sitePollingInterval);
            saveSetting(CaConfigKeys.CAMERA_FAST_ALERT, response.cameraFastPollingInterval);
            saveSetting("customAgentParams", response.customAgentParams);
            saveSetting("TRIGGERED_EVENTS", response.triggeredEvents);
        } catch (Exception e) {
            log.warn("Could not read the settings of the VNN reply", e);
        }
        return true;
    }

    /**
     * Null settings are skipped, so the stored value is kept; customAgentParams and
     * TRIGGERED_EVENTS are read back by ConfigService.
     */
    private void saveSetting(String key, String value) throws SQLException {
        if (value != null) {
            configDao.addOrUpdateKeyValue(key, value);
        }
    }
}
