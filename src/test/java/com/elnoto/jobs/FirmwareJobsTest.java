package com.elnoto.jobs;

import static com.elnoto.jobs.JobsFixture.bean;
import static com.elnoto.jobs.JobsFixture.raStandIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cysalio.updatetools.UpdateTools;
import com.cysalio.utils.DiscoverRA;
import com.elnoto.db.firmware.FirmwareUpgradeDto;
import com.elnoto.db.firmware.FirmwareUpgradeDto.JobStatus;
import com.elnoto.db.firmware.FwTargetDao;
import com.elnoto.db.firmware.FwUpgradeJobDao;
import com.elnoto.db.queue.QueueDao;
import com.elnoto.db.queue.QueueDto;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

import stubs.StandIns;
import stubs.VnnStandIn;

/** Firmware jobs from a VNN reply: FirmwareResponseHandler, FirmwareUpgradeJob, FirmwareAbortJob, CFUMService. */
public class FirmwareJobsTest extends JobsFixture {

    /** An upload to the VNN; its reply carries the firmware jobs the VNN holds. */
    private static void vnnReply() {
        assertTrue(bean(DiscoverRA.class).SendToVNN("{\"Command\":\"KEEP_ALIVE\"}", false));
    }

    /**
     * Where a job's firmware file is expected: a directory named by the job id under
     * UpdateTools.getRACAFilesPath(). For example, job 901 gives <path>/901/fw-901.bin.
     */
    private static File firmwareFile(long job, String name) {
        return new File(UpdateTools.getRACAFilesPath() + File.separator + job, name);
    }

    @Test
    public void firmwareJobIsDownloadedSentToTheRaAndAborted() throws Exception {
        VnnStandIn vnn = StandIns.vnn();
        vnn.addFirmwareJob(901, "fw-901.bin", "firmware 901".getBytes(StandardCharsets.UTF_8), JobsFixture.RA, "10.1.1.1");
        try {
            vnnReply();
            assertTrue(firmwareFile(901, "fw-901.bin").isFile());
            List<FirmwareUpgradeDto.RATarget> targets = bean(FwTargetDao.class).queryForEq("jobId", 901L);
            assertEquals(1, targets.size());
            assertEquals(JobStatus.InProgress, targets.get(0).getStatus());
            assertEquals(JobStatus.InProgress, raStandIn().firmwareJobs.get(901L));

            vnn.firmwareJobs.get(901L).addProperty("abortRequested", true);
            vnnReply();
            assertTrue(raStandIn().abortedJobs.contains(901L));
            assertEquals(JobStatus.Completed, bean(FwTargetDao.class).queryForEq("jobId", 901L).get(0).getStatus());
        } finally {
            // Dropping the job and replying once more lets the asserts below check that the job
            // row and the downloaded file are removed. It runs in finally so that a failed assert
            // still clears the job.
            vnn.firmwareJobs.remove(901L);
            vnnReply();
        }
        assertNull("a job the VNN no longer lists is removed", bean(FwUpgradeJobDao.class).queryForId(901L));
        assertFalse(firmwareFile(901, "fw-901.bin").exists());
    }

    @Test
    public void firmwareFileFailingVerificationIsDeletedAndReported() throws Exception {
        VnnStandIn vnn = StandIns.vnn();
        // The sha256 is replaced by the hash of other content, so the downloaded bytes can't match
        // and verification has to fail.
        vnn.addFirmwareJob(902, "fw-902.bin", "firmware 902".getBytes(StandardCharsets.UTF_8), JobsFixture.RA, "10.1.1.2")
                .getAsJsonObject("firmware").addProperty("sha256", DigestUtils.sha256Hex("another file"));
        QueueDao queue = bean(QueueDao.class);
        try {
            vnnReply();
        } finally {
            vnn.firmwareJobs.remove(902L);
        }
        assertFalse(firmwareFile(902, "fw-902.bin").exists());
        assertNull(bean(FwUpgradeJobDao.class).queryForId(902L));
        QueueDto cancel = null;
        // Looks among the FAST_FIRMWARE entries for one naming this job's RA address and the
        // failure code. The found entry is removed afterwards so that it doesn't show up in other
        // tests.
        for (QueueDto entry : queue.queryForEq("type", QueueDto.AlertType.FAST_FIRMWARE)) {
            if (entry.getJson().contains("10.1.1.2") && entry.getJson().contains("FAILED_FILE_VERIFICATION")) {
                cancel = entry;
            }
        }
        assertNotNull("cancel event queued", cancel);
        queue.removeById(cancel);
    }
}
