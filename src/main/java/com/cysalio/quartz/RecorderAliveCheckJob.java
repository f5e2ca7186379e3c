/*
 * Detects changes in whether each cached recording agent answers a ping or is reported reachable,
 * and queues a fast alert when either flag changed. postCollectionCachePrep stores a JSON map of
 * agents, keyed by IP address, under the config key FAST_QUEUE_RECORDER_STATUS_CACHE. childExecute
 * reads that map, probes every agent and compares the old and new flags. On any change it queues a
 * FAST_SERVER item, calls FastQueueUploadJob.trigger and writes the updated flags back. The stored
 * map is the only state carried between runs; until the key holds a value, childExecute logs and
 * returns.
 */
package com.cysalio.quartz;

import com.google.gson.reflect.TypeToken;
import com.cysalio.communication.CACommunication;
import com.elnoto.config.CAConfigService;
import com.elnoto.db.config.ConfigDao;
import com.elnoto.db.queue.QueueDao;
import com.elnoto.db.queue.QueueDto;
import com.elnoto.libraries.quartz.QuartzJob;
import com.elnoto.libraries.utils.DateUtils;
import com.elnoto.libraries.utils.GeneralUtils;
import com.elnoto.libraries.vnnjsonobjects.CompanyName;
import com.elnoto.utils.CAUtils;
import com.elnoto.utils.NetworkUtils;
import com.elnoto.v2.libraries.jsonobjects.Component;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.elnoto.viakoolibraries.locking.TimedLock;

import java.net.InetAddress;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerException;
import org.quartz.Trigger;

@ApplicationScoped
public class RecorderAliveCheckJob extends QuartzJob {
    private static Logger log = Logger.getLogger(RecorderAliveCheckJob.class.getName());
    
    /**
     * Built with 1,200,000 ms, which is 20 minutes, and the simple class name.
     */
    private static final TimedLock timedLock = new TimedLock(1200000L, RecorderAliveCheckJob.class.getSimpleName());
    /**
     * These are static fields, so every instance of this class sees the same job detail and
     * trigger.
     */
    private static JobDetail jobDetail = null;
    private static Trigger trigger = null;

    @Inject
    private CAConfigService caConfig;
    @Inject
    private ConfigDao dao;
    @Inject
    private CAUtils caUtils;
    @Inject
    private CACommunication caCommunication;
    @Inject
    private QueueDao queueDao;
    @Inject
    private FastQueueUploadJob fastQueueUploadJob;

    
    @Override
    protected JobDetail getStaticJobDetail() {
        return jobDetail;
    }

    @Override
    protected void setStaticJobDetail(JobDetail jobDetail) {
        this.jobDetail = jobDetail;
    }

    @Override
    protected Trigger getStaticTrigger() {
        return this.trigger;
    }

    @Override
    protected void setStaticTrigger(Trigger trig) {
        // Replaces any stored trigger without checking, unlike the jobs below that keep the first
        // one.
        this.trigger = trig;
    }

    @Override
    protected TimedLock getTimedLock() {
        return timedLock;
    }

    @Override
    protected void wipeStaticTrigger() {
        this.trigger = null;
    }
    
    @Override
    protected void childExecute(JobExecutionContext jec) throws JobExecutionException {
        Map<InetAddress, RecordingAgentV2> cachedRAList = null;
        // Parses the stored JSON back into a map keyed by InetAddress. A database error or a
        // missing key ends the run before any agent is probed.
        try {
            String json = dao.getValueByKey("FAST_QUEUE_RECORDER_STATUS_CACHE");
            cachedRAList = GsonUtils.getVnnformatGson().fromJson(json, new TypeToken<Map<InetAddress, RecordingAgentV2>>() {
            }.getType());
        } catch (SQLException | ConfigDao.ValueNotInDBException e) {
            log.error("", e);
            log.debug("Returning due to RecorderAliveCheck error");
            return;
        }
        
        Map<InetAddress, RecordingAgentV2> refreshedRAList = new HashMap<>();
        for (RecordingAgentV2 recordingAgent : cachedRAList.values()) {
            // Each refreshed entry starts from the copy made with raCacheExclusion. It then gets a
            // fresh timestamp and newly measured reachable and pingable flags.
            RecordingAgentV2 newRAV2 = (RecordingAgentV2) Component.getDeepCopyWithOnlyIdentifier(recordingAgent, raCacheExclusion);
            newRAV2.setTimeStamp(DateUtils.getDate());
            newRAV2.setReachable(caCommunication.getRAReachableFlag(newRAV2.getIpAddr()));
            boolean pingable = NetworkUtils.isPingable(newRAV2.getIpAddr());
            newRAV2.setPingable(pingable);
            // online simply mirrors the reachable flag, and the ping result has no effect on it.
            newRAV2.setOnline(newRAV2.getReachable());
            refreshedRAList.put(newRAV2.getIpAddr(), newRAV2);
        }
        
        Map<InetAddress, RecordingAgentV2> forFastAlert = new HashMap<>();
        for (RecordingAgentV2 cachedRA : cachedRAList.values()) {
            RecordingAgentV2 refreshedRA = refreshedRAList.get(cachedRA.getIpAddr());
            boolean alert = false;
            List<String> alertReasons = new ArrayList<>();
            // A change in either flag, in either direction, marks the agent for an alert. If both
            // flags change, the agent gets two reasons.
            if (!GeneralUtils.nullSafeEquals(refreshedRA.getPingable(), cachedRA.getPingable())) {
                alert = true;
                alertReasons.add("Alerting for " + cachedRA.getIpAddr() + " because ping changed from "
                        + cachedRA.getPingable() + " to " + refreshedRA.getPingable());
            }
            if (!GeneralUtils.nullSafeEquals(refreshedRA.getReachable(), cachedRA.getReachable())) {
                alert = true;
                alertReasons.add("Alerting for " + cachedRA.getIpAddr() + " because reachable changed from "
                        + cachedRA.getReachable() + " to " + refreshedRA.getReachable());
            }

            if (alert) {
                forFastAlert.put(refreshedRA.getIpAddr(), refreshedRA);
                if (!alertReasons.isEmpty()) {
                    HashMap<String, Object> alertReasonsMap = new HashMap<>();
                    for (String alertReason : alertReasons) {
                        // merge joins all reasons under one key. With ping and reachable both
                        // changed, the value becomes "<ping reason>; <reachable reason>"; with one
                        // change it is that reason alone.
                        alertReasonsMap.merge("ALERT_REASONS", alertReason, (reasons, reason) -> reasons + "; " + reason);
                    }
                    refreshedRA.addMapToDebug(alertReasonsMap);
                }
            }
            
            // Copying the new flags into the cached entry makes the map written back below reflect
            // this run, so the same change is not alerted twice.
            cachedRA.setPingable(refreshedRA.getPingable());
            cachedRA.setReachable(refreshedRA.getReachable());
        }
        
        // When no flag changed, nothing is queued or written, and the stored flags already match
        // the measured ones.
        if (!forFastAlert.isEmpty()) {
            CompanyName companyForAlert = caUtils.generateAndPopulateCompanyName();
            // Only the agents whose flags changed go into the alert, as refreshed copies that
            // carry their debug reasons.
            companyForAlert.site.addAllRecordingAgentV2Dot1(forFastAlert.values());
            companyForAlert.Command = "FAST_QUEUE_SERVER";
            log.debug("JSON FOR ALERT");
            log.debug(GsonUtils.getPrettyBasicGson().toJson(companyForAlert));

            QueueDto alertToQueue = new QueueDto();
            alertToQueue.setJsonViaObject(companyForAlert);
            alertToQueue.setPriority(1);
            alertToQueue.setQueueDate(new Date());
            // The item expires 20 * 60 * 1000 = 1,200,000 ms, which is 20 minutes, after it is
            // queued.
            alertToQueue.setExpireDate(new Date(new Date().getTime() + 20 * 60 * 1000));
            alertToQueue.setType(QueueDto.AlertType.FAST_SERVER);
            
            try {
                queueDao.addToQueue(alertToQueue);
                log.debug("QUEUEING: ");
                log.debug(GsonUtils.getPrettyBasicGson().toJson(alertToQueue));

                try {
                    // Runs right after queueing. A SchedulerException here is ignored, and the
                    // cache is still written.
                    fastQueueUploadJob.trigger();
                } catch (SchedulerException e) {
                }

                // The cache is written only after the item is queued. If addToQueue throws, the
                // old flags stay stored, and the next run sees the same change and alerts again.
                writeRecorderStatusToDB(cachedRAList);
            } catch (SQLException ex) {
                log.error("", ex);
            }
        } else {
            log.debug("No server changes!");
        }
        
        log.debug("===Done with Recorder Alive Check");
    }
    
    /**
     * Field names passed to getDeepCopyWithOnlyIdentifier both when the cache is built and when
     * agents are refreshed.
     */
    private static String[] raCacheExclusion = {"online", "reachable", "serialNumber", "ipAddr", "pingable"};

    /**
     * Stores a minimal copy of each recording agent, keyed by IP address, in
     * the database for use by the next alive check
     *
     * @param recordingAgents the recording agents found by the last collection
     */
    @Override
    public void postCollectionCachePrep(Collection<RecordingAgentV2> recordingAgents) {
        // A null collection leaves the previously stored map in place.
        if (recordingAgents == null) {
            return;
        }
        Map<InetAddress, RecordingAgentV2> toCacheMap = new HashMap<>();
        for (RecordingAgentV2 recordingAgent : recordingAgents) {
            RecordingAgentV2 minRAV2 = (RecordingAgentV2) Component.getDeepCopyWithOnlyIdentifier(recordingAgent, raCacheExclusion);
            // Keyed by the original agent's IP address, so with duplicate addresses the later
            // agent replaces the earlier one. The whole stored map is replaced, not merged.
            toCacheMap.put(recordingAgent.getIpAddr(), minRAV2);
        }
        
        writeRecorderStatusToDB(toCacheMap);
    }
    
    private void writeRecorderStatusToDB(Map<InetAddress, RecordingAgentV2> toCacheMap) {
        try {
            // Overwrites the single key read at the start of childExecute. A SQL failure is only
            // logged, which leaves the old value stored.
            dao.addOrUpdateKeyValue("FAST_QUEUE_RECORDER_STATUS_CACHE", GsonUtils.getBasicGson().toJson(toCacheMap));
        } catch (SQLException e) {
            log.error("", e);
        }
    }
    
    /**
     * Config key name handed to the base class; each job here returns its own FAST_START_DATE_
     * key.
     */
    @Override
    protected String getStartDateConfigLookup() {
        return "FAST_START_DATE_RECORDER_ALIVE";
    }

    @Override
    protected Long getMillisecondsBetweenPolls() {
        // The configured seconds as milliseconds: 90 s gives 90,000 ms. Disabled (-1) gives 0,
        // which the scheduler refuses, so the job is not scheduled.
        long seconds = caConfig.getCameraFastAlertIntervalInSeconds();
        log.debug("Seconds between recorder alive polls: " + seconds);
        return Math.max(seconds, 0) * 1000;
    }

}
