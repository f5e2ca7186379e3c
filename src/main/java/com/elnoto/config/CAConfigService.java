/*
 * Holds the collector agent's configuration: database and table names, value/label option tables,
 * and accessors that read and write settings through ConfigDao. Most reads fall back to a default
 * when a value cannot be read. The fast camera alert interval decides which scheduled jobs
 * enableOrDisableFastAlertingViaConfig starts or stops. getHostInetAddress resolves the local
 * address once and keeps it in a static field shared by all instances. Platform subclasses supply
 * the file locations.
 */
package com.elnoto.config;

import com.cysalio.quartz.FastQueueUploadJob;
import com.cysalio.quartz.RecorderAliveCheckJob;
import com.cysalio.quartz.RefreshFastPollListenersJob;
import com.elnoto.db.collectoragent.CollectorAgentDao;
import com.elnoto.db.collectoragent.CollectorAgentDto;
import com.elnoto.db.config.ConfigDao;
import com.elnoto.db.systeminfo.SystemInfoDao;
import com.elnoto.db.systeminfo.SystemInfoDto;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;

import java.io.File;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.InvalidParameterException;
import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

import org.apache.log4j.Logger;

public abstract class CAConfigService extends ConfigService
{
    public static final String MAX_MEM_VAL = "maxMemoryValueCa";
    @SuppressWarnings("unused")
    public static final String NET_DEBUG = "netDebugCa";
    private static Logger log = Logger.getLogger(CAConfigService.class.getName());
    public static final String INTERNET_URL = "http://google.com";
    public static final String DATABASE_NAME = "collectoragent";
    public static final String CACHE_NAME = "cache2";
    public static final String COLLECTOR_AGENT_TABLE_NAME = "collectordata";
    public static final String SYSTEM_INFO_TABLE = "systeminfo";
    public static final String OID_TABLE = "oid";
    public static final String CACHE_TABLE = "cache";
    public static final String CONFIG_TABLE = "config";

    public static final String VNN_FILE_LOC = "vnnip.txt";

    static final String RACAFILES_DIR_NAME = "RACAFiles";

    public static final String VNN_LAST_TIME_FILE = "vnnLastTime.txt";
    /**
     * 10 * 60 * 1000 = 600,000 milliseconds, that is ten minutes.
     */
    public static final long timeForRAThreadsToRun = 10*60*1000;

    /**
     * 5 * 60 * 1000 = 300,000 milliseconds, that is five minutes.
     */
    public static final long FAST_QUEUE_LOCK_TIMEOUT = 5*60*1000;

    /**
     * Each pair is a stored value in megabytes and its label. getCacheMaxFilesize multiplies the
     * stored value by 1,000,000.
     */
    public static final String[][] DEFAULT_CACHE_SIZES = new String[][] {{"10","10 megabytes"},{"50","50 megabytes"}, {"100","100 megabytes"}, {"250","250 megabytes"}};
    public static final String DEFAULT_READER_IP = "https://reader.vendor.example";

    /**
     * Each pair is a value in minutes and its label, with "-1" meaning never.
     */
    public static final String[][] DEFAULT_INTERVAL_OPTIONS = new String[][] {{"-1","Never"}, {"10","10 minutes (BETA)"},{"20","20 minutes"}, {"30","30 minutes"}, {"40","40 minutes"}, {"60","1 hour"}, {"1440","24 hours"}};

    /**
     * Values are in seconds. "-1" turns fast alerting off, matching the != -1 test in
     * isFastCameraAlertingEnabled.
     */
    public static final String[][] DEFAULT_CAMERA_FAST_ALERT_OPTIONS = new String[][] {{"-1","DISABLED"}, {"60","1 minute (BETA)"},{"120","2 minutes"}, {"180","3 minutes"},{"300","5 minutes"}};

    /**
     * Key/value pairs that use the same units as the option tables above: a 100 MB cache, a
     * 20-minute interval, and fast alerts disabled.
     */
    public static final String[][] DEFAULT_CONFIG_VALUES = new String[][] {{CaConfigKeys.cacheSize,"100"}, {CaConfigKeys.intervalLength,"20"},{CaConfigKeys.CAMERA_FAST_ALERT,"-1"} };

    /**
     * Takes the first option, "-1", so fast alerting is off whenever the stored value cannot be
     * read.
     */
    private static final String DEFAULT_CAMERA_FAST_ALERT_INTERVAL = DEFAULT_CAMERA_FAST_ALERT_OPTIONS[0][0];
    /**
     * 100,000,000 bytes, the same as the default cache size of 100 multiplied by 1,000,000.
     */
    private static final long DEFAULT_CACHE_MAX = 100000000L;
    private static final String USER_PASS_FILE_NAME = "tomcat-users.xml";

    @Inject
    private ConfigDao configDao;
    @Inject
    private CollectorAgentDao collectorAgentDao;
    @Inject
    private FastQueueUploadJob fq;
    @Inject
    private RefreshFastPollListenersJob refreshFastPollListeners;
    @Inject
    private RecorderAliveCheckJob fastRecorderCheck;
    @Inject
    private SystemInfoDao systemInfoDao;

    public String getDatabaseName() {
        return DATABASE_NAME;
    }

    public String getDatabasePath() {
        return BasicConfig.getWorkDir();
    }

    public abstract String racaFilesLocalDirName();

    @Deprecated
    public String userPassFileLocalDirName() {
        return BasicConfig.confDirName() + File.separator + USER_PASS_FILE_NAME;
    }

    /**
     * A stored "250" gives 250,000,000 bytes. Any exception, such as a missing or non-numeric
     * value, is logged and yields the default.
     */
    public long getCacheMaxFilesize() {
        try {
            return Long.parseLong(configDao.getValueByKey(CaConfigKeys.cacheSize))*1000000;
        } catch (Exception e) {
            log.error("",e);
        }
        return DEFAULT_CACHE_MAX;
    }


    @Deprecated
    public boolean isDBConfigured()
    {
        try
        {
            return collectorAgentDao.isCollectorConfigured();
        } catch (SQLException se)
        {
            log.warn("Exception checking if CA is configured");
            return false;
        }
    }

    public boolean isFastAlertQueueEnabled()
    {
        return isFastCameraAlertingEnabled();
    }

    /**
     * A stored "60" enables fast alerting. A stored "-1", or a failed read that falls back to -1,
     * disables it. The interval is read twice, once for the log line and once for the test.
     */
    public boolean isFastCameraAlertingEnabled() {
        log.debug("Camera Fast Interval Seconds: " + getCameraFastAlertIntervalInSeconds());
        return getCameraFastAlertIntervalInSeconds() != -1;
    }

    /**
     * Any read or parse failure is logged and returns -1.
     */
    public Long getCameraFastAlertIntervalInSeconds()
    {
        try {
            return Long.parseLong(configDao.getValueByKey(CaConfigKeys.CAMERA_FAST_ALERT));
        } catch (Exception e) {
            log.error("",e);
        }
        return Long.parseLong(DEFAULT_CAMERA_FAST_ALERT_INTERVAL);
    }

    /**
     * Stores the interval as decimal text; failures are only logged.
     */
    public void setCameraFastAlertIntervalInSeconds(long interval)
    {
        try
        {
            configDao.addOrUpdateKeyValue(CaConfigKeys.CAMERA_FAST_ALERT, interval + "");
        } catch (Exception e)
        {
            log.error("",e);
        }
    }

    /**
     * Only the recorder alive check depends on the setting; the two other jobs are started either
     * way. Call this again after changing the interval so the job state follows it.
     */
    public void enableOrDisableFastAlertingViaConfig()
    {
        if (isFastAlertQueueEnabled())
        {
            log.debug("FastAlerts enabled, starting RecorderAliveCheck Job");
            fastRecorderCheck.startJob();
        } else
        {
            log.debug("FastAlerts disabled, stopping RecorderAliveCheck Job");
            fastRecorderCheck.stopJob();
        }

        log.debug("Starting FastQueueUpload Job and RAFastPollListener Job");

        fq.startJob();
        refreshFastPollListeners.startJob();
    }

    /*
    Looks up the RA by address in our dB and returns a shell carrying only its identifier.
     */
    public RecordingAgentV2 getRecentRAShell(InetAddress raIP) throws SQLException, InvalidParameterException
    {
        // A missing record becomes InvalidParameterException rather than a null return.
        SystemInfoDto systemInfoDto = systemInfoDao.get(raIP);
        if (systemInfoDto == null)  throw new InvalidParameterException("RA does not exist");
        RecordingAgentV2 recordingAgentV2 = new RecordingAgentV2();
        // The identifier is the record's V2 serial number.
        recordingAgentV2.setIdentifier(systemInfoDto.getV2SerialNumber());
        return recordingAgentV2;
    }

    /**
     * Fixed port numbers, which do not depend on stored configuration.
     */
    public int getSecurePort()                  {return 10141;}

    public int getUnsecurePort()                {return 10101;}

    public String getClientAuth() {
        return "false";
    }

    @Override
    public boolean isRemoteAccess()
    {
        try
        {
            return Boolean.parseBoolean(configDao.getValueByKey("remoteAccess"));
        } catch (SQLException e) {
            log.error("Error getting remoteAccess",e);
        } catch (ConfigDao.ValueNotInDBException e) {
            setRemoteAccess(false);
        }
        return false;
    }

    @Override
    public void setRemoteAccess(boolean remoteAccess)
    {
        try
        {
            configDao.addOrUpdateKeyValue("remoteAccess", Boolean.toString(remoteAccess));
        } catch (SQLException e) {
            log.error("Error setting remoteAccess",e);
        }
    }

    /**
     * A static cache shared by every instance. Only a resolved address is stored here; the
     * fallbacks below are not cached, so they are tried again on each call.
     */
    private static InetAddress hostInetAddress;
    @Override
    public InetAddress getHostInetAddress()
    {
        if(hostInetAddress != null) {
            return hostInetAddress;
        }
        try
        {
            CollectorAgentDto collectorAgent = collectorAgentDao.getCollectorAgent();
            URI uri = null;
            // With no collector agent record, a fixed URI is used so an address can still be
            // resolved.
            if(collectorAgent == null) {
                uri = new URI("https://vendor.example");
            } else {
                uri = new URI(collectorAgent.getVnnIp());
            }
            hostInetAddress = InetAddressUtils.getAddressFacingHost(uri);
        } catch (SQLException e) {
            log.error("Error getting address from database",e);
        } catch (URISyntaxException e) {
            log.error("Could not get URI",e);
        }
        // Fallback order when no address was resolved: the first address from
        // InetAddressUtils.getAddresses, then the local host, and null if both fail.
        if(hostInetAddress != null) return hostInetAddress;
        List<InetAddress> addresses = InetAddressUtils.getAddresses();
        if(!addresses.isEmpty()) {
            return addresses.get(0);
        }
        try {
            return InetAddress.getLocalHost();
        } catch (UnknownHostException ex) {
            log.error("Error getting host address from localhost");
        }
        return null;
    }
}
