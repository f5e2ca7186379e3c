/*
 * Drives start-up scheduling, the restart job, log trimming and the uptime through beans from
 * JobsFixture. The scheduling test pushes every job's start date a day ahead so that
 * QuartzListener registers jobs that don't fire during the run. It then checks their names and the
 * nightly trim trigger, and puts the shared scheduler in standby afterwards. The restart tests
 * read the task back through RestartService and register named workers with delay limits, to see
 * when the task is moved back an hour.
 */
package com.elnoto.jobs;

import static com.elnoto.jobs.JobsFixture.bean;
import static com.elnoto.jobs.JobsFixture.config;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cysalio.quartz.CARestartJob;
import com.elnoto.config.CaConfigKeys;
import com.elnoto.config.uptime.CAUptimeService;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.quartz.TrimLogJob;
import com.elnoto.viakoolibraries.utils.RestartService;
import com.elnoto.web.listener.QuartzListener;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.GroupMatcher;

/** Start-up (QuartzListener), the restart task (CARestartJob), TrimLogJob and the uptime. */
public class StartupJobsTest extends JobsFixture {

    /**
     * Millisecond constants, used both to set start dates and to check restart times.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);

    @Test
    public void contextInitializedSchedulesEveryJob() throws Exception {
        // first runs a day ahead, so the started scheduler runs nothing during the test
        String[] starts = {CaConfigKeys.FAST_START_DATE_QUEUE_UPLOAD, CaConfigKeys.FAST_START_DATE_RA_DISCOVERY_JOB,
                CaConfigKeys.FAST_START_DATE_REFRESH_FAST_POLL_LISTENERS, CaConfigKeys.FAST_START_DATE_SHARE_CONFIG_TO_RAS,
                CaConfigKeys.FAST_START_DATE_UPLOAD_CACHE, CaConfigKeys.FAST_START_DATE_KEEP_ALIVE,
                CaConfigKeys.FAST_START_DATE_CFUM_START, CaConfigKeys.FAST_START_DATE_CA_RESTART};
        for (String key : starts) {
            // Each start date is stored as epoch milliseconds in a string, for example now plus
            // 86,400,000.
            config(key, Long.toString(System.currentTimeMillis() + DAY));
        }
        // A CAMERA_FAST_ALERT of -1 has to leave RecorderAliveCheckJob unscheduled, as asserted
        // below.
        config(CaConfigKeys.CAMERA_FAST_ALERT, "-1");
        Scheduler scheduler = bean(Scheduler.class);
        try {
            bean(QuartzListener.class).contextInitialized(null);
            assertTrue(scheduler.isStarted());
            Set<String> jobs = new HashSet<>();
            for (JobKey key : scheduler.getJobKeys(GroupMatcher.anyJobGroup())) {
                jobs.add(key.getName());
            }
            assertTrue(jobs.toString(), jobs.containsAll(Arrays.asList("CARestartJob", "ShareConfigToRAs", "UploadCacheJob",
                    "RaDiscoveryJob", "SiteKeepAliveJob", "FirmwareUpgradeJob", "FastQueueUploadJob",
                    "RefreshFastPollListenersJob")));
            assertFalse("fast alerts are off", jobs.contains("RecorderAliveCheckJob"));
            // The trim job is found through its trigger key thirdtrigger/group3 and has to fire at
            // 02:00 every day.
            CronTrigger trim = (CronTrigger) scheduler.getTrigger(TriggerKey.triggerKey("thirdtrigger", "group3"));
            assertEquals("0 0 2 * * ?", trim.getCronExpression());
            assertEquals(TrimLogJob.class, scheduler.getJobDetail(trim.getJobKey()).getJobClass());
        } finally {
            // standby stops firing while the Scheduler bean stays usable by later tests, and the
            // start dates are deleted to restore their defaults.
            scheduler.standby();
            for (String key : starts) {
                config(key, null);
            }
        }
    }

    @Test
    public void restartJobKeepsTheRestartTaskAndDelaysItWhileWorkersRun() throws Exception {
        // Starts with no restarttask.txt in the work dir, so the task checked below comes from
        // this run.
        Files.deleteIfExists(Paths.get(BasicConfig.getWorkDir(), "restarttask.txt"));
        CARestartJob job = bean(CARestartJob.class);
        job.execute(null);
        Date scheduled = RestartService.queryCARestartTask();
        assertNotNull(scheduled);
        // The task has to be about a day out: within 60 s of now plus 86,400,000 ms.
        assertTrue(Math.abs(scheduled.getTime() - System.currentTimeMillis() - DAY) < 60000);
        assertTrue(Files.exists(Paths.get(BasicConfig.getWorkDir(), "deadrestarttask.txt")));
        // A second run with no worker registered leaves the time unchanged.
        job.execute(null);
        assertEquals("no worker, no delay", scheduled, RestartService.queryCARestartTask());

        // A worker allowed up to 2 hours makes the next run move the task by exactly one hour. For
        // example, a task at T becomes T + 3,600,000 ms.
        job.register("worker", job.new DelayLimit(2, TimeUnit.HOURS));
        try {
            job.execute(null);
            assertEquals(scheduled.getTime() + HOUR, RestartService.queryCARestartTask().getTime());
        } finally {
            // unregister is static while register is called on an instance. The finally keeps the
            // worker from staying registered for other tests.
            CARestartJob.unregister("worker");
        }
    }

    @Test
    public void restartIsNotDelayedForAWorkerPastItsLimitOrBeyondTheWindow() throws Exception {
        CARestartJob job = bean(CARestartJob.class);
        job.execute(null);
        Date scheduled = RestartService.queryCARestartTask();
        // A limit of zero and a limit of 3 days are each expected to leave the task where it was.
        job.register("ended", job.new DelayLimit(0, TimeUnit.HOURS));
        job.register("past the window", job.new DelayLimit(3, TimeUnit.DAYS));
        try {
            bean(CARestartJob.class).execute(null);
            assertEquals(scheduled, RestartService.queryCARestartTask());
        } finally {
            CARestartJob.unregister("ended");
            CARestartJob.unregister("past the window");
        }
    }

    @Test
    public void trimLogDeletesOnlyRolledLogsOlderThanAWeek() throws Exception {
        File logs = new File(BasicConfig.getWorkDir(), "logs");
        logs.mkdirs();
        // Both names carry equally old dates, so only the modification times set below tell the
        // files apart: 8 days old is deleted, 6 days old is kept.
        File old = new File(logs, "collectoragent.log.2000-01-01");
        File recent = new File(logs, "collectoragent.log.2000-01-02");
        old.createNewFile();
        recent.createNewFile();
        old.setLastModified(System.currentTimeMillis() - 8 * DAY);
        recent.setLastModified(System.currentTimeMillis() - 6 * DAY);
        new TrimLogJob().execute(null);
        assertFalse(old.exists());
        // delete() both checks that the recent file survived and removes it.
        assertTrue(recent.delete());
    }

    @Test
    public void uptimeIsTheAgeOfThisProcess() {
        // JVM uptime in whole seconds. The service's value may trail it by up to 1 s or lead it by
        // up to 3 s, allowing for rounding and the time between the two reads.
        long jvmSeconds = ManagementFactory.getRuntimeMXBean().getUptime() / 1000;
        Long uptime = bean(CAUptimeService.class).getUptime();
        assertNotNull(uptime);
        assertTrue(uptime + " vs " + jvmSeconds, uptime >= jvmSeconds - 1 && uptime <= jvmSeconds + 3);
    }
}
