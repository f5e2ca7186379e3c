/*
 * Checks the VNN for RA and CA updates and installs the offered RA update on the RAs that allow
 * updates. askVnnForUpdates sends an UPDATE_CHECK, stores each offered URL in the config table and
 * keeps each offered version as a number in this application-scoped bean. performUpdates must come
 * after it, because it acts only on those kept versions and reads the URLs back from the config
 * table. Each RA's version is read before and after the UPDATE_RA command, and that pair decides
 * success; the CA update is only downloaded.
 */
package com.cysalio.updatetools;

import com.google.gson.Gson;
import com.cysalio.communication.CACommunication;
import com.cysalio.vnnreplyjsonobjects.Response;
import com.cysalio.vnnreplyjsonobjects.UpdateJson;
import com.elnoto.config.CAConfigService;
import com.elnoto.config.CaConfigKeys;
import com.elnoto.db.config.ConfigDao;
import com.elnoto.db.systeminfo.SystemInfoDao;
import com.elnoto.db.systeminfo.SystemInfoDto;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.utils.SharedUpdateUtils;
import com.elnoto.libraries.utils.VnnContact;
import com.elnoto.libraries.utils.WebUtils;
import com.elnoto.libraries.vnnjsonobjects.CompanyName;
import com.elnoto.security.SecureContext;
import com.elnoto.utils.CAUtils;
import com.elnoto.v2.libraries.utils.GsonUtils;

import java.io.File;
import java.net.InetAddress;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.log4j.Logger;

/**
 * Asks the VNN for RA/CA updates and installs RA updates. Versions compare as their digits (see
 * version()); the offered ones are kept from the last check, their urls in the config table.
 */
@Default
@ApplicationScoped
public class UpdateTools {

    private static Logger log = Logger.getLogger(UpdateTools.class.getName());

    @Inject
    private CAUtils caUtils;
    @Inject
    private VnnContact vnnContact;
    @Inject
    private ConfigDao configDao;
    @Inject
    private SystemInfoDao systemInfoDao;
    @Inject
    private CACommunication caCommunication;
    @Inject
    @SecureContext.Cloud
    private WebUtils webUtils;

    /**
     * Digit number of the RA version offered by the last askVnnForUpdates, or null when that check
     * offered none; performUpdates skips all RA work while it is null.
     */
    private Integer offeredRAVersion;
    private Integer offeredCAVersion;
    private Boolean raUpdated;

    /** Folder of the RA/CA files (same name as CAConfigService.RACAFILES_DIR_NAME), made on demand. */
    public static String getRACAFilesPath() {
        File dir = new File(BasicConfig.getWorkDir() + "RACAFiles");
        // mkdirs does nothing when the folder already exists, so every call can create it on
        // demand.
        dir.mkdirs();
        return dir.getPath();
    }

    /** Names of the update files held, comma-separated. */
    public String getRACAFilesVersions() {
        List<String> names = new ArrayList<String>();
        File[] files = new File(getRACAFilesPath()).listFiles();
        // listFiles gives null when the path is not a readable directory, and then the result is
        // the empty string, as for an empty folder.
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    names.add(file.getName());
                }
            }
        }
        return String.join(",", names);
    }

    /** True when the VNN offers a newer version than an updatable RA or this CA has. */
    public boolean askVnnForUpdates() throws SQLException {
        CompanyName company = caUtils.generateAndPopulateCompanyName();
        company.updateCheck = true;
        company.Command = "UPDATE_CHECK";
        Gson gson = GsonUtils.getVnnformatGson();
        // Gson gives null for a null or empty reply, which leaves both offers unset.
        Response response = gson.fromJson(vnnContact.sendToVNN(gson.toJson(company), caUtils.getVNNIP()), Response.class);
        UpdateJson update = response == null ? null : response.update;
        // Cleared first, so an offer from an earlier check is never acted on after a check that no
        // longer makes it.
        offeredRAVersion = null;
        offeredCAVersion = null;
        boolean newer = false;
        if (update != null && update.RA != null) {
            configDao.addOrUpdateKeyValue(CaConfigKeys.raUpdateUrl, update.RA.url);
            offeredRAVersion = version(update.RA.version);
            for (InetAddress ip : updatableRAs()) {
                // Example: an offer of 1.0.2 becomes 102; an RA reporting 1.0.1 (101) makes the
                // result true, while an unreadable RA (-1) never does.
                int version = raVersion(ip);
                newer |= version != -1 && version < offeredRAVersion;
            }
        }
        if (update != null && update.CA != null) {
            configDao.addOrUpdateKeyValue(CaConfigKeys.caUpdateUrl, update.CA.url);
            offeredCAVersion = version(update.CA.version);
            newer |= offeredCAVersion > SharedUpdateUtils.getAgentVersion();
        }
        return newer;
    }

    /**
     * Sends the offered RA update to each updatable RA below its version (with force: to each
     * updatable RA), after downloading it; a newer (or forced) CA update is only downloaded.
     */
    public void performUpdates(boolean force) throws SQLException, ConfigDao.ValueNotInDBException {
        // Reset on each run, so a run that updates no RA reports false rather than an earlier
        // true.
        raUpdated = false;
        if (offeredRAVersion != null) {
            List<RaUpdateObject> targets = new ArrayList<RaUpdateObject>();
            for (InetAddress ip : updatableRAs()) {
                RaUpdateObject ra = new RaUpdateObject(ip);
                ra.setStartVer(raVersion(ip));
                // With force, RAs whose version could not be read (-1) and RAs already current are
                // sent the update too.
                if (force || (ra.getStartVer() != -1 && ra.getStartVer() < offeredRAVersion)) {
                    targets.add(ra);
                }
            }
            // The URL was stored by the askVnnForUpdates call that set offeredRAVersion, before
            // that version was parsed.
            String url = configDao.getValueByKey(CaConfigKeys.raUpdateUrl);
            // The file is downloaded only when some RA is a target; a null download result drops
            // every target, so no RA is told to update.
            if (!targets.isEmpty() && webUtils.downloadFile(url, getRACAFilesPath()) == null) {
                log.error("Could not download the RA update " + url);
                targets.clear();
            }
            for (RaUpdateObject ra : targets) {
                try {
                    log.info("UPDATE_RA reply from " + ra.getIp() + ": " + caCommunication.sendCommandToRA(ra.getIp(),
                            "UPDATE_RA " + url, CAConfigService.timeForRAThreadsToRun, TimeUnit.MILLISECONDS));
                } catch (Exception e) {
                    // A failed send does not stop the loop, and the RA's version is still read
                    // again below to judge the outcome.
                    log.error("Sending UPDATE_RA to " + ra.getIp() + " failed", e);
                }
                ra.setEndVer(raVersion(ra.getIp()));
                if (Boolean.TRUE.equals(ra.isUpdateSuccessful(offeredRAVersion))) {
                    raUpdated = true;
                } else {
                    log.warn("RA " + ra.getIp() + " was not updated to version " + offeredRAVersion);
                }
            }
        }
        // The same rule as the check, plus force; the CA file is only downloaded into RACAFiles,
        // and nothing here installs it.
        if (offeredCAVersion != null && (force || offeredCAVersion > SharedUpdateUtils.getAgentVersion())) {
            String url = configDao.getValueByKey(CaConfigKeys.caUpdateUrl);
            log.info("CA update " + url + " downloaded to " + webUtils.downloadFile(url, getRACAFilesPath()));
        }
    }

    /** Whether the last performUpdates updated any RA; null before the first run. */
    public Boolean getRAUpdated() {
        return raUpdated;
    }

    private List<InetAddress> updatableRAs() throws SQLException {
        List<InetAddress> ras = new ArrayList<InetAddress>();
        for (SystemInfoDto ra : systemInfoDao.getSystemInfoCollection()) {
            // Only rows whose allowUpdates is exactly TRUE count; a null flag is treated as not
            // allowed.
            if (Boolean.TRUE.equals(ra.getAllowUpdates())) {
                ras.add(ra.getIpAddress());
            }
        }
        return ras;
    }

    /** A version text as one number, like SharedUpdateUtils.getAgentVersion(): 1.0.2 -> 102. */
    private static int version(String text) {
        // Every non-digit is dropped before parsing, so 1.0.2-b3 gives 1023; text with no digits
        // throws NumberFormatException.
        return Integer.parseInt(text.replaceAll("\\D", ""));
    }

    /** The RA's version (GET_RA_VERSION), -1 when it can't be read. */
    private int raVersion(InetAddress ip) {
        try {
            return version(caCommunication.getRaVersionFromRA(ip));
        } catch (Exception e) {
            log.warn("Could not read the version of RA " + ip + ": " + e);
            // Any failure, including version text that can't be parsed, yields -1, which both
            // callers treat as an unknown version.
            return -1;
        }
    }
}
