// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.libraries.quartz;

import com.elnoto.db.config.ConfigDao;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.viakoolibraries.locking.TimedLock;

import java.util.Collection;
import java.util.Date;

import javax.enterprise.inject.spi.CDI;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

/**
 * Base of the polling jobs: each subclass runs every getMillisecondsBetweenPolls() ms under its
 * own TimedLock, and keeps its JobDetail and Trigger in static fields.
 */
public abstract class QuartzJob implements Job {

    private static final Logger log = Logger.getLogger(QuartzJob.class);
    private static final String GROUP = "QuartzJob";

    public QuartzJob() {
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        TimedLock lock = getTimedLock();
        if (!lock.grabLockIfPossible()) {
            log.debug(jobClass().getSimpleName() + " skipped, lock busy: " + lock);
            return;
        }
        try {
            childExecute(context);
        } finally {
            try {
                lock.releaseLock();
            } catch (TimedLock.WrongThreadTryingToReleaseException e) {
                log.error("Failed to release the lock of " + jobClass().getSimpleName(), e);
            }
        }
    }

    /** Schedules the job, unless it is already scheduled. */
    public void startJob() {
        try {
            Scheduler scheduler = scheduler();
            Trigger current = getStaticTrigger();
            if (current != null && scheduler.checkExists(current.getKey())) {
                return;
            }
            wipeStaticTrigger();
            setStaticTrigger(newTrigger(startDate()));
            JobDetail jobDetail = jobDetail();
            if (scheduler.checkExists(jobDetail.getKey())) {
                scheduler.scheduleJob(getStaticTrigger());
            } else {
                scheduler.scheduleJob(jobDetail, getStaticTrigger());
            }
            log.debug("Scheduled " + jobDetail.getKey() + " every " + getMillisecondsBetweenPolls() + " ms");
        } catch (SchedulerException e) {
            log.error("Failed to start " + jobClass().getSimpleName(), e);
        }
    }

    public void stopJob() {
        try {
            scheduler().deleteJob(jobKey());
        } catch (SchedulerException e) {
            log.error("Failed to stop " + jobClass().getSimpleName(), e);
        }
        wipeStaticTrigger();
    }

    /** Runs the job now. */
    public void trigger() throws SchedulerException {
        Scheduler scheduler = scheduler();
        JobDetail jobDetail = jobDetail();
        if (!scheduler.checkExists(jobDetail.getKey())) {
            scheduler.addJob(jobDetail, false);
        }
        scheduler.triggerJob(jobDetail.getKey());
    }

    /** Moves the next run of the schedule to now + milliseconds; no-op when not scheduled. */
    public void rescheduleToFuture(int milliseconds) throws SchedulerException {
        Scheduler scheduler = scheduler();
        Trigger current = getStaticTrigger();
        if (current == null || !scheduler.checkExists(current.getKey())) {
            return;
        }
        Trigger next = newTrigger(new Date(System.currentTimeMillis() + milliseconds));
        scheduler.rescheduleJob(current.getKey(), next);
        wipeStaticTrigger();
        setStaticTrigger(next);
    }

    public boolean isJobRunning() {
        try {
            for (JobExecutionContext running : scheduler().getCurrentlyExecutingJobs()) {
                if (running.getJobDetail().getJobClass() == jobClass()) {
                    return true;
                }
            }
        } catch (SchedulerException e) {
            log.error("Failed to list the running jobs", e);
        }
        return false;
    }

    /** Hook for the recording agents found by a collection; the base job keeps nothing. */
    public void postCollectionCachePrep(Collection<RecordingAgentV2> recordingAgents) {
        // Only jobs that cache the agents (RecorderAliveCheckJob) override this.
    }

    protected abstract void childExecute(JobExecutionContext jec) throws JobExecutionException;

    protected abstract JobDetail getStaticJobDetail();

    protected abstract void setStaticJobDetail(JobDetail jobDetail);

    protected abstract Trigger getStaticTrigger();

    protected abstract void setStaticTrigger(Trigger trigger);

    protected abstract void wipeStaticTrigger();

    protected abstract TimedLock getTimedLock();

    protected abstract String getStartDateConfigLookup();

    protected abstract Long getMillisecondsBetweenPolls();

    private Scheduler scheduler() {
        return CDI.current().select(Scheduler.class).get();
    }

    /** The job's own class, never a Weld proxy or subclass of it. */
    private Class<? extends Job> jobClass() {
        Class<?> type = getClass();
        while (type.getName().contains("$Proxy$") || type.getName().contains("_$$_Weld")) {
            type = type.getSuperclass();
        }
        return type.asSubclass(Job.class);
    }

    private JobKey jobKey() {
        return new JobKey(jobClass().getSimpleName(), GROUP);
    }

    private JobDetail jobDetail() {
        if (getStaticJobDetail() == null) {
            setStaticJobDetail(JobBuilder.newJob(jobClass()).withIdentity(jobKey()).storeDurably().build());
        }
        return getStaticJobDetail();
    }

    private Trigger newTrigger(Date start) {
        return TriggerBuilder.newTrigger()
                .withIdentity(jobClass().getSimpleName(), GROUP)
                .forJob(jobKey())
                .startAt(start)
                .withSchedule(SimpleScheduleBuilder.simpleSchedule()
                        .withIntervalInMilliseconds(getMillisecondsBetweenPolls())
                        .repeatForever())
                .build();
    }

    /** The epoch-ms date stored under getStartDateConfigLookup(), else now. */
    private Date startDate() {
        try {
            ConfigDao configDao = CDI.current().select(ConfigDao.class).get();
            return new Date(Long.parseLong(configDao.getValueByKey(getStartDateConfigLookup()).trim()));
        } catch (ConfigDao.ValueNotInDBException e) {
            return new Date();
        } catch (Exception e) {
            log.warn("No usable start date under " + getStartDateConfigLookup() + ", starting now", e);
            return new Date();
        }
    }
}
