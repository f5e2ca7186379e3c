/*
 * Runs one update-and-collect cycle on a background thread. It checks VNN for updates and applies
 * them, then collects data from the RAs when forced, after an RA update, or once the configured
 * interval has passed since the last send. A TimedLock sized from the IntervalLength setting keeps
 * runs apart, and a run that cannot take it ends quietly. Static volatile fields share the worker
 * thread, percent completed and end time, so isRunning and getCurrentPercentage can report
 * progress. Failures are reported to VNN as stack traces.
 */
package com.cysalio.utils;

import com.google.gson.Gson;
import com.cysalio.quartz.RecorderAliveCheckJob;
import com.cysalio.updatetools.UpdateTools;
import com.elnoto.config.CAConfigService;
import com.elnoto.db.collectoragent.CollectorAgentDao;
import com.elnoto.db.collectoragent.CollectorAgentDto;
import com.elnoto.db.config.ConfigDao;
import com.elnoto.db.systeminfo.SystemInfoDao;
import com.elnoto.libraries.utils.FormatUtils;
import com.elnoto.libraries.utils.VnnContact;
import com.elnoto.libraries.vnnjsonobjects.CompanyName;
import com.elnoto.libraries.vnnjsonobjects.Site;
import com.elnoto.viakoolibraries.locking.TimedLock;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.log4j.Logger;

@Default
@ApplicationScoped
public class RaCaUpdateAndSend implements Serializable, Runnable {

    private static Logger log = Logger.getLogger(RaCaUpdateAndSend.class.getName());
    /**
     * Starts with a 20-minute interval (1200000 ms); refreshLockingInterval replaces it with
     * IntervalLength minutes before each run.
     */
    private final static TimedLock timedLock = new TimedLock(1200000L,
            RaCaUpdateAndSend.class.getSimpleName());
    /**
     * Static, so all instances share one run state; startUpdateAndSend sets it and run clears it
     * when it is still the same thread.
     */
    private static volatile Thread updateThread = null;
    private static volatile Integer percentCompleted;
    /**
     * Set in the finally block of runUpdateAndSend only when the lock was taken; isRunTimeClose
     * measures against it.
     */
    private static volatile Date endTime;
    private static final int recentRunTimeCheckinMinutes = 1;

    @Inject
    private CAConfigService caConfig;
    @Inject
    private ConfigDao confDao;
    @Inject
    private CollectorAgentDao dao;
    @Inject
    private SystemInfoDao sysDao;
    @Inject
    private UpdateTools updateObject;
    @Inject
    private RecorderAliveCheckJob recorderAliveCheckJob;
    @Inject
    private DiscoverRA discover;
    /**
     * Written by startUpdateAndSend before the thread starts, which makes it visible to that
     * thread when run reads it.
     */
    private boolean force;
    @Inject
    private VnnContact vnnContact;

    /**
     * Does nothing while a run is active or within a minute after one ended. force is kept on the
     * instance for run() to read. The thread name swaps "Thread" for the class name: "Thread-3"
     * becomes "RaCaUpdateAndSend-3". Synchronized, and progress is reset before the thread starts,
     * so a second call counts the new run as active.
     */
    public synchronized void startUpdateAndSend(boolean force) {
        if (!isRunning()) {
            log.debug("Starting RaCaUpdateAndSend");
            this.force = force;
            percentCompleted = percentAtStartOfVnnUpdateCheck;
            updateThread = new Thread(this);
            updateThread.setName(updateThread.getName().replace("Thread", this.getClass().getSimpleName()));
            updateThread.start();
        }
    }

    /**
     * Lock contention is only logged. Any other exception is reported to VNN as a stack trace.
     * Clearing updateThread afterwards (only when it is this thread) leaves only the one-minute
     * end-time window in isRunning and getCurrentPercentage.
     */
    @Override
    public void run() {
        try {
            runUpdateAndSend();
        } catch (RaCaSendLockException ex) {
            log.debug("Locked in RaDiscoveryJob " + new Date());
        } catch (Exception ex) {
            sendExceptionStacktraceToVnn(FormatUtils.formatExceptionToString(ex));
        }

        if (updateThread == Thread.currentThread()) {
            updateThread = null;
        }
    }

    /**
     * Stores the interval in minutes under IntervalLength and resizes the lock to match; failures
     * are only logged.
     */
    public void setSendTime(int interval) {
        try {
            confDao.addOrUpdateKeyValue("IntervalLength", Integer.toString(interval));
            refreshLockingInterval();
            log.debug("Setting send time to every " + interval + " minutes\n");
            log.debug("Send time in DB: " + confDao.getValueByKey("IntervalLength"));
        } catch (Exception ex) {
            log.debug("Error setting sendtime");
            log.error("", ex);
        }
    }

    /**
     * Converts minutes to milliseconds, so 30 gives 1800000. A missing or non-numeric value is
     * logged and the lock keeps its previous interval.
     */
    public void refreshLockingInterval() {
        try {
            Integer sendIntervalLength = Integer.parseInt(confDao.getValueByKey("IntervalLength"));
            timedLock.updateLockingInterval(sendIntervalLength * 60 * 1000);
            log.debug("BlockingLock after refresh: " + timedLock.toString());
        } catch (Exception ex) {
            log.error("", ex);
            log.debug("Error refreshing the locking interval");
        }
    }

    /**
     * True while the worker exists and progress is below 100, or for one minute after the last run
     * ended, so startUpdateAndSend refuses a new start in that window.
     */
    public boolean isRunning() {
        return (updateThread != null && percentCompleted != null && percentCompleted < 100)
                || isRunTimeClose();
    }

    /**
     * Returns -1 unless a worker thread is set or a run ended within the last minute.
     */
    public int getCurrentPercentage() {
        if (percentCompleted != null && (updateThread != null || isRunTimeClose())) {
            return percentCompleted;
        } else {
            return -1;
        }
    }

    /**
     * True when endTime is under one minute old, for example for a run that ended 40 seconds ago.
     */
    private boolean isRunTimeClose() {
        boolean retval = false;

        if (endTime != null) {
            long diff = new Date().getTime()
                    - endTime.getTime();

            retval = diff < TimeUnit.MILLISECONDS.convert(recentRunTimeCheckinMinutes, TimeUnit.MINUTES);
        }

        return retval;
    }
    /**
     * Progress milestones for runUpdateAndSend; the values 2 and 5 are set inline between them.
     */
    private static final Integer percentAtStartOfVnnUpdateCheck = 0;
    private static final Integer percentAtCompletionOfVnnUpdateCheck = 15;
    private static final Integer percentToPerformUpdates = 20;
    private static final Integer percentAtPreRaDataCollection = 45;
    private static final Integer percentAtStartOfRaDataCollection = 50;
    private static final Integer percentAtCompletionOfRaDataCollection = 90;
    private static final Integer percentAtRescheduleFastAlarmStart = 95;

    /**
     * Throws RaCaSendLockException without touching progress or endTime when the lock is held
     * elsewhere.
     */
    private void runUpdateAndSend() throws RaCaSendLockException {
        String companyName = "";
        refreshLockingInterval();

        List<InetAddress> raIpAddresses = new ArrayList<InetAddress>();
        if (timedLock.grabLockIfPossible()) {
            percentCompleted = percentAtStartOfVnnUpdateCheck;
            try {
                log.debug("WE ENTERED AND LOCKED");
                // Returns early, but the finally block still releases the lock and sets progress
                // to 100.
                if (!caConfig.isDBConfigured()) {
                    log.error("Fatal Error attempting send, CA DB not configured");
                    return;
                }

                Date lastSendStartDate = null;
                //This whole block tries to get the list of RAs from the DB
                try {
                    CollectorAgentDto dto = dao.getCollectorAgent();
                    raIpAddresses = sysDao.getRAIPAddresses();
                    companyName = dto.getCompanyName();
                    percentCompleted = 2;
                    try {
                        // A missing key leaves lastSendStartDate null, which later forces a send;
                        // other errors fall to the outer catch with companyName already set.
                        lastSendStartDate =  new Date(Long.parseLong(confDao.getValueByKey("lastSendStartDate")));
                    } catch (ConfigDao.ValueNotInDBException ex) {
                    }
                } catch (Exception ex) {
                    log.error("", ex);
                }
                percentCompleted = 5;
                // A null or empty company name, including one left by a failed agent read, skips
                // everything up to the finally block.
                if (companyName != null && !companyName.isEmpty()) {
                    boolean updatesAvailable = false;
                    try {
                        // Any error in the update check or the updates is logged and recorded in
                        // DiscoverRA.debugErrors, and the run goes on to the send decision.
                        updatesAvailable = updateObject.askVnnForUpdates();
                        percentCompleted = percentAtCompletionOfVnnUpdateCheck;
                        if (updatesAvailable) {
                            log.debug("Updates Definitely Available");
                        }
                        log.debug("Rescheduling fast alert job for 15 minutes in the future while performing updates");
                        // Pushes the alive check 15 minutes ahead (900000 ms) while updates run,
                        // then restarts it once they finish.
                        recorderAliveCheckJob.rescheduleToFuture(15 * 60 * 1000);
                        percentCompleted = percentToPerformUpdates;
                        updateObject.performUpdates(force);
                        percentCompleted = percentAtPreRaDataCollection;

                        recorderAliveCheckJob.stopJob();
                        recorderAliveCheckJob.startJob();
                    } catch (Exception e) {
                        log.error("", e);

                        DiscoverRA.debugErrors.add(e.getMessage());
                    }

                    // Stays null if the setting cannot be read; null or a value of 0 or below
                    // blocks any send that is not forced.
                    Integer minuteInterval = null;

                    try {
                        minuteInterval = Integer.parseInt(confDao.getValueByKey("IntervalLength"));
                        if (minuteInterval < 0) {
                            log.debug("Send Disabled");
                        }
                    } catch (Exception e) {
                        log.error("", e);

                        System.err.println("Couldn't read minuteInterval from the DB");
                    }

                    boolean forceSendDueToOverdueCollection = false;
                    log.debug("MinuteInterval: " + minuteInterval);
                    if (minuteInterval != null && minuteInterval > 0) {
                        log.debug("Checking if we can force the full send or if its too early");
                        Calendar cal = GregorianCalendar.getInstance();
                        
                        // Example: a last send at 10:00 with a 30-minute interval makes a send due
                        // after 10:30.
                        if (lastSendStartDate == null) {
                            log.debug("Forcing full-send override because we never had a last start date");
                            forceSendDueToOverdueCollection = true;
                        } else {
                            cal.setTime(lastSendStartDate);
                            cal.add(Calendar.MINUTE, minuteInterval);
                            Date lastSendPlusInterval = cal.getTime();
                            Date now = new Date();
                            log.debug("Last Send Timestamp: " + lastSendStartDate);
                            log.debug("Now: " + now);
                            if (now.after(lastSendPlusInterval)) {
                                log.debug("Forcing Full-Send override because last send (" + lastSendStartDate + ") "
                                        + "is more than " + minuteInterval + " minutes from " + now);
                                forceSendDueToOverdueCollection = true;
                            }
                        }
                    }

                    // Sends when forced, or when the interval is positive and either the RA was
                    // updated or collection is overdue; a null from getRAUpdated counts as not
                    // updated.
                    if (force || (minuteInterval != null && minuteInterval > 0 && ((updateObject.getRAUpdated() != null && updateObject.getRAUpdated())
                            || forceSendDueToOverdueCollection))) {

                        // Overdue collection alone does not force collection on the RAs; only
                        // force or an RA update does.
                        Boolean forceCollection = force || (updateObject.getRAUpdated() != null && updateObject.getRAUpdated());
                        //We're only updating last start date if we are attempting to collect data
                        try {
                            // Recording the start before collecting means the next interval is
                            // measured from this attempt even if collection fails; a failure to
                            // store it is ignored.
                            confDao.addOrUpdateKeyValue("lastSendStartDate", ""+ new Date().getTime());
                            log.debug("Updating Last Send Start Time to: " + new Date());
                        }
                        catch (Exception e) {
                            
                        }
                        
                        log.debug("Rescheduling fast alert job for 15 minutes in the future while performing full send");
                        recorderAliveCheckJob.rescheduleToFuture(15 * 60 * 1000);
                        percentCompleted = percentAtStartOfRaDataCollection;
                        log.debug("Running full RA data collection for company '" + companyName + "'");
                        // Errors from discovery go to the outer catch, so the following progress
                        // steps and the job restart do not run.
                        discover.runDiscovery(raIpAddresses, forceCollection);
                        log.debug("Finished Collecting from RA");
                        percentCompleted = percentAtCompletionOfRaDataCollection;
                        recorderAliveCheckJob.stopJob();
                        recorderAliveCheckJob.startJob();
                        percentCompleted = percentAtRescheduleFastAlarmStart;
                    }
                }
            } catch (Exception ex) {
                // Formats the full stack trace into a string for VNN, in addition to the local log
                // entry.
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                ex.printStackTrace(pw);

                String trace = sw.toString();
                sendExceptionStacktraceToVnn(trace);
                log.error("exception in send", ex);
            } finally {
                // Releasing in finally means every path that took the lock, including early
                // returns, frees it and records endTime and 100 percent, which ends the progress
                // part of isRunning.
                try {
                    timedLock.releaseLock();
                    log.debug(this.getClass().getSimpleName() + " lock released");
                } catch (TimedLock.WrongThreadTryingToReleaseException ex) {
                    log.error("Failed to release timed lock in Update and Send", ex);
                }
                endTime = new Date();
                percentCompleted = 100;
            }
        } else {
            throw new RaCaSendLockException();
        }
    }

    /**
     * Builds a CompanyName report flagged as an update check and fills company and site identity
     * from the collector agent. It attaches the trace under SendException and posts the report as
     * JSON. If the agent record cannot be read, the report goes out without company details and
     * with an empty VNN address.
     */
    public void sendExceptionStacktraceToVnn(String trace) {

        CompanyName company = new CompanyName();
        company.site = new Site();
        company.updateCheck = true;

        String vnnIP = "";

        try {
            CollectorAgentDto dto = dao.getCollectorAgent();
            company.companyName = dto.getCompanyName();
            company.site.name = dto.getSiteId();
            company.site.siteKey = dto.getSiteKey();
            vnnIP = dto.getVnnIp();
        } catch (Exception ex) {
        }

        company.site.addObjectToDebug("SendException", trace);

        Gson gson = new Gson();
        String json = gson.toJson(company);

        String vnnResponseString = vnnContact.sendToVNN(json, vnnIP);
        log.debug("vnnResp to exception: " + vnnResponseString);
    }

    /**
     * Signals that another holder has the timed lock; run only logs it.
     */
    public static final class RaCaSendLockException extends Exception {

        public RaCaSendLockException() {
            super();
        }
    }
}
