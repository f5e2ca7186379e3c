/*
 * Tests the fast alert path. RefreshFastPollListenersJob long-polls the RA, removes each entry
 * from the RA's fast queue and stores it locally as a FAST_TRAP item. FastQueueUploadJob then
 * sends the queued items to the VNN. RecorderAliveCheckJob compares each RA's flags with the
 * status cached in config and queues a FAST_SERVER alert only when they change. The class sets
 * CAMERA_FAST_ALERT to 60 before its tests and back to -1 after them, and
 * aliveCheckPollsEveryConfiguredSecondsBelowAMinute puts back the 60 it changes.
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
import static org.junit.Assert.assertTrue;

import com.cysalio.communication.CACommunication;
import com.cysalio.quartz.FastQueueUploadJob;
import com.cysalio.quartz.RecorderAliveCheckJob;
import com.cysalio.quartz.RefreshFastPollListenersJob;
import com.elnoto.config.CaConfigKeys;
import com.elnoto.db.config.ConfigDao;
import com.elnoto.db.deviceconfig.DeviceConfigDto;
import com.elnoto.db.queue.QueueDao;
import com.elnoto.db.queue.QueueDto;
import com.elnoto.fastalert.FastCommunicatorManager;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.google.gson.JsonObject;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.TriggerKey;

import stubs.RaStandIn;
import stubs.StandIns;

/** Fast alerts: the RA long poll (RefreshFastPollListenersJob), FastQueueUploadJob and RecorderAliveCheckJob. */
public class FastAlertJobsTest extends JobsFixture {

    @BeforeClass
    public static void enableFastAlerts() throws Exception {
        config(CaConfigKeys.CAMERA_FAST_ALERT, "60");
    }

    @AfterClass
    public static void disableFastAlerts() throws Exception {
        config(CaConfigKeys.CAMERA_FAST_ALERT, "-1");
    }

    /**
     * Selects queue rows whose type column equals the given alert type.
     */
    private static List<QueueDto> queued(QueueDto.AlertType type) throws Exception {
        return bean(QueueDao.class).queryForEq("type", type);
    }

    @Test
    public void raFastQueueEntryIsFetchedDeletedOnTheRaAndUploaded() throws Exception {
        RaStandIn ra = raStandIn();
        bean(CACommunication.class).addDeviceToRA(ra(), new DeviceConfigDto(InetAddress.getByName("10.9.8.7")));
        RefreshFastPollListenersJob listeners = bean(RefreshFastPollListenersJob.class);
        int from = StandIns.vnn().blobs.size();
        try {
            listeners.execute(null);
            // Waits up to 15 seconds until the RA's fast queue is empty, reading it under the lock
            // on ra.
            assertTrue("DELETE_QUEUE_ITEM reached the RA", await(() -> {
                synchronized (ra) {
                    return ra.fastQueue.isEmpty();
                }
            }, 15000));
        } finally {
            // Stops the long poll even when the wait fails, so it does not keep running into later
            // tests.
            listeners.stopJob();
        }
        assertFalse(queued(QueueDto.AlertType.FAST_TRAP).isEmpty());
        FastQueueUploadJob upload = bean(FastQueueUploadJob.class);
        // Runs the upload at most 20 times and stops once no queued item is left.
        for (int i = 0; i < 20 && bean(QueueDao.class).getHighestPriorityItem() != null; i++) {
            upload.execute(null);
        }
        assertTrue(queued(QueueDto.AlertType.FAST_TRAP).isEmpty());
        boolean uploaded = false;
        for (JsonObject blob : blobs(from, "FAST_TRAP")) {
            // One matching blob is enough.
            uploaded |= blob.toString().contains("10.9.8.7");
        }
        assertTrue(uploaded);
    }

    @Test
    public void aliveCheckQueuesServerAlertOnlyWhenRaFlagsChange() throws Exception {
        RecorderAliveCheckJob check = bean(RecorderAliveCheckJob.class);
        RecordingAgentV2 cached = GsonUtils.getBasicGson().fromJson(
                "{\"identifier\":\"RA-127.0.0.1\",\"ipAddr\":\"127.0.0.1\",\"reachable\":false}", RecordingAgentV2.class);
        // Seeds the cached status with the RA unreachable; the RA answers, so the next check sees
        // a change.
        check.postCollectionCachePrep(Collections.singletonList(cached));
        int before = queued(QueueDto.AlertType.FAST_SERVER).size();
        check.execute(null);
        List<QueueDto> alerts = queued(QueueDto.AlertType.FAST_SERVER);
        assertEquals(before + 1, alerts.size());
        String json = alerts.get(alerts.size() - 1).getJson();
        assertTrue(json, json.contains("\"Command\":\"FAST_QUEUE_SERVER\"") && json.contains("\"reachable\":true"));
        // The cached recorder status now holds the new flags, so the second run compares against
        // reachable true.
        assertTrue(bean(ConfigDao.class).getValueByKey(CaConfigKeys.FAST_QUEUE_RECORDER_STATUS_CACHE).contains("\"reachable\":true"));
        check.execute(null);
        assertEquals("nothing changed", before + 1, queued(QueueDto.AlertType.FAST_SERVER).size());
    }

    @Test
    public void raWithoutStoredInfoOrReplyCountsAsNoAnswer() throws Exception {
        InetAddress unknown = InetAddress.getByName("127.0.0.9");
        CACommunication ca = bean(CACommunication.class);
        assertTrue(ca.getStorStacIPs(unknown).isEmpty());
        assertFalse(ca.getRAReachableFlag(unknown));
        // Deleting a queue item on an unknown RA returns false instead of throwing.
        assertFalse(ca.deleteQueueObjectFromRA(unknown, new QueueDto()));
    }

    @Test
    public void pollOfAnRaNoLongerInTheDatabaseReportsStopped() throws Exception {
        // Built directly for an address that is not in the database.
        FastCommunicatorManager poll = new FastCommunicatorManager(InetAddress.getByName("127.0.0.9"));
        try {
            assertFalse(poll.startListening());
            assertFalse("replaced by the next setup", poll.isRunning());
        } finally {
            // Stopped in finally, even though startListening reported failure.
            poll.stopListening();
        }
    }

    @Test
    public void aliveCheckPollsEveryConfiguredSecondsBelowAMinute() throws Exception {
        RecorderAliveCheckJob check = bean(RecorderAliveCheckJob.class);
        // 30 seconds is below a minute, so the trigger repeat interval becomes 30000 ms.
        config(CaConfigKeys.CAMERA_FAST_ALERT, "30");
        try {
            // Stopping and starting again makes the job read the new CAMERA_FAST_ALERT value.
            check.stopJob();
            check.startJob();
            // The trigger is looked up by name RecorderAliveCheckJob in group QuartzJob.
            SimpleTrigger trigger = (SimpleTrigger) bean(Scheduler.class).getTrigger(TriggerKey.triggerKey("RecorderAliveCheckJob", "QuartzJob"));
            assertEquals(30000, trigger.getRepeatInterval());
        } finally {
            check.stopJob();
            // Puts back 60, the value the class set in enableFastAlerts.
            config(CaConfigKeys.CAMERA_FAST_ALERT, "60");
        }
    }
}
