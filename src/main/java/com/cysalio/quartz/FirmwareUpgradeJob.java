/*
 * Polled job that delivers firmware-upgrade jobs to remote agents. Jobs are taken in the order
 * getJobsByDate returns them and skipped while another job is in progress on their targets. An
 * abort job hands off to FirmwareAbortJob; any other job is sent to its active targets if the
 * firmware file is verified. Sending refreshes each target's status first and pushes the firmware
 * only to targets that are Pending or NotExist. Unreachable targets are retried up to five times,
 * a minute apart, and then aborted with a cancel event.
 */
package com.cysalio.quartz;

import com.elnoto.api.json.FirmwareRequest;
import com.elnoto.api.json.JobStatusRequest;
import com.elnoto.api.json.JobStatusResponse;
import com.elnoto.api.json.JsonResponse;
import com.elnoto.api.json.ElnotoJson;
import com.elnoto.db.firmware.FirmwareUpgradeDto;
import com.elnoto.db.firmware.FwTargetDao;
import com.elnoto.db.firmware.FwUpgradeJobDao;
import com.elnoto.db.systeminfo.SystemInfoDao;
import com.elnoto.db.systeminfo.SystemInfoDto;
import com.elnoto.libraries.quartz.QuartzJob;
import com.elnoto.libraries.utils.WebUtils;
import com.elnoto.libraries.vnnjsonobjects.CFUMEvents;
import com.elnoto.security.SecureContext;
import com.elnoto.utils.CFUMService;
import com.elnoto.viakoolibraries.locking.TimedLock;

import java.io.File;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Trigger;

@ApplicationScoped
public class FirmwareUpgradeJob extends QuartzJob {
	private Logger log = Logger.getLogger(FirmwareUpgradeJob.class);
	private static JobDetail jobDetail = null;
	private static Trigger trigger = null;
	/**
	 * Class-wide lock returned by getTimedLock and shared by every instance.
	 */
	private static final TimedLock TIMED_LOCK = new TimedLock(300000L, FirmwareUpgradeJob.class.getSimpleName());
	@Inject
	private FwUpgradeJobDao firmwareUpgradeDao;
	/**
	 * Used to run the abort pass from within this job's poll.
	 */
	@Inject
	private FirmwareAbortJob firmwareAbortJob;
	@Inject
	@SecureContext.Agent
	private WebUtils webUtils;
	@Inject
	private SystemInfoDao systemInfoDao;
	@Inject
	private FwTargetDao fwTargetDao;
	@Inject
	private CFUMService cfumService;

	@Override
	protected void childExecute(JobExecutionContext jec) {
		try {
			List<FirmwareUpgradeDto> jobsByDate = firmwareUpgradeDao.getJobsByDate();
			boolean abortPassRun = false;

			for (FirmwareUpgradeDto job : jobsByDate) {
				Long jobId = job.getId();
				// A job whose targets are busy with another job is left for a later poll.
				boolean anyOtherJobInProgressOnTarget = this.fwTargetDao.isAnyOtherJobInProgressOnTarget(jobId);

				if (anyOtherJobInProgressOnTarget) {
					continue;
				}
				if (job.isAbort()) {
					// Runs the abort job's full pass, under its lock, once per poll: it covers every
					// abort-requested job. That job never reads the context, so null is passed.
					if (!abortPassRun) {
						abortPassRun = true;
						this.firmwareAbortJob.execute(null);
					}
				} else {
					List<FirmwareUpgradeDto.RATarget> raTargetList = fwTargetDao.getActiveTargets(jobId);

					// An empty target list or an unverified file both lead to the else branch,
					// which deletes the firmware file and records a file-verification cancel.
					if (raTargetList.size() > 0 && job.getFirmware().isFileVerified()) {
						// Each attempt retries only the targets the previous one found
						// unreachable. The sleep follows every failed attempt, including the
						// fifth, so one job can hold the poll for about five minutes. For example,
						// a target that stays down is tried at minutes 0 to 4 and is aborted after
						// minute 5.
						for (int i = 0; i < 5; i++) {
							raTargetList = this.sendJobToTarget(raTargetList, job);

							if (raTargetList.isEmpty()) {
								break;
							}
							// The logged count starts at 0, so the fifth attempt logs 4.
							this.log.warn("Waiting for a minute for the RA [Attempt count: " + i + " ]");

							Thread.sleep(60000L);
						}
						if (!raTargetList.isEmpty()) {
							// Targets still unreachable after all attempts are aborted with a
							// FAILED_TO_CONNECT_RA event.
							for (FirmwareUpgradeDto.RATarget ra : raTargetList) {
								ra.setAborted(true);

								this.cfumService.addAgentCancelEventForRa(job, CFUMEvents.FAILED_TO_CONNECT_RA, ra);
								this.fwTargetDao.update(ra);
							}
						}
					} else {
						job.getFirmware().deleteFirmwareFile();

						this.cfumService.addAgentCancelEvent(job, CFUMEvents.FAILED_FILE_VERIFICATION);
					}
				}
			}
		} catch (InterruptedException e) {
			// Interrupted during the retry sleep: the rest of this poll's job list is skipped and
			// the interrupt is kept.
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			// Any other failure skips the rest of this poll's job list.
			log.error("There was an error processing JSON Structure: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns only the targets whose status call raised ConnectException, and only those are
	 * retried. A target that hit an SQLException is logged and dropped. Targets in any status
	 * other than Pending or NotExist are left as they are.
	 */
	private List<FirmwareUpgradeDto.RATarget> sendJobToTarget(List<FirmwareUpgradeDto.RATarget> raTargets, FirmwareUpgradeDto job) {
		List<FirmwareUpgradeDto.RATarget> failedRAs = new ArrayList<>();
		for (FirmwareUpgradeDto.RATarget raTarget : raTargets) {
			try {
				// Refreshing first avoids resending firmware to a target that has already started
				// or finished the job.
				this.updateTargetJobStatus(raTarget);

				if (raTarget.getStatus().equals(FirmwareUpgradeDto.JobStatus.Pending) || raTarget.getStatus().equals(FirmwareUpgradeDto.JobStatus.NotExist)) {
					try {
						SystemInfoDto systemInfo = systemInfoDao.get(raTarget.getIpAddress());
						URI uri = systemInfo.getURI();
						FirmwareRequest firmwareRequest = new FirmwareRequest();

						// The request carries the firmware file from its stored path, together
						// with the job and target details.
						firmwareRequest.addFile(new File(job.getFirmware().getFilePath()));
						firmwareRequest.addJobDetails(job);
						firmwareRequest.addTargetDetails(raTarget);

						ElnotoJson res = webUtils.httpPostForNewApi(uri.toString(), "firmware", "sendFirmware", firmwareRequest);

						// A reply that worked marks the target InProgress; a failed one whose
						// message names the file marks it aborted.
						boolean worked = res instanceof JsonResponse && ((JsonResponse) res).getWorked();
						if (worked) {
							raTarget.setStatus(FirmwareUpgradeDto.JobStatus.InProgress);
							fwTargetDao.update(raTarget);
						} else if (res instanceof JsonResponse && String.valueOf(((JsonResponse) res).getMessage()).contains("file")) {
							raTarget.setAborted(true);
							fwTargetDao.update(raTarget);
							cfumService.addAgentCancelEventForRa(job, CFUMEvents.FAILED_FILE_VERIFICATION, raTarget);
						}
					} catch (URISyntaxException e) {
						log.error("Syntax Exception in updateStatus call ", e);
					}
				}
			} catch (ConnectException e) {
				failedRAs.add(raTarget);

				log.error("RA not reachable", e);
			} catch (SQLException e) {
				log.error("", e);
			}
		}
		return failedRAs;
	}

	/**
	 * Asks the agent for the job status. A failed JsonResponse whose message contains "Connection"
	 * becomes ConnectException, the only signal sendJobToTarget treats as unreachable. A
	 * JobStatusResponse that worked updates and saves the status. Any other reply, or a bad
	 * address, leaves the stored status unchanged.
	 */
	private void updateTargetJobStatus(FirmwareUpgradeDto.RATarget ra) throws SQLException, ConnectException {
		JobStatusRequest statusRequest = new JobStatusRequest();
		statusRequest.setJobId(ra.getJobId());

		try {
			SystemInfoDto systemInfo = systemInfoDao.get(ra.getIpAddress());
			URI uri = systemInfo.getURI();
			ElnotoJson res = webUtils.httpPostForNewApi(uri, "firmware", "getJobStatus", statusRequest);

			log.info(res);

			if (res instanceof JsonResponse) {
				JsonResponse r = (JsonResponse) res;

				if (!r.getWorked() && r.getMessage().contains("Connection")) {
					log.error("RA is not reachable");

					throw new ConnectException(ra.getIpAddress() + " is not reachable");
				}
			}
			if (res instanceof JobStatusResponse) {
				JobStatusResponse response = (JobStatusResponse) res;

				if (response.getWorked()) {
					ra.setStatus(response.getJobStatus());

					fwTargetDao.update(ra);
				} else {
					log.warn("Looks like the api to get status failed!");
				}
			}
		} catch (URISyntaxException e) {
			log.error("Syntax Exception in updateStatus call ", e);
		}
	}

	@Override
	protected JobDetail getStaticJobDetail() {
		return jobDetail;
	}

	@Override
	protected void setStaticJobDetail(JobDetail jobDetail) {
		// The field is static, so this sets the detail shared by all instances.
		this.jobDetail = jobDetail;
	}

	@Override
	protected Trigger getStaticTrigger() {
		return trigger;
	}

	@Override
	protected void setStaticTrigger(Trigger trig) {
		if (trigger == null) { // only set if doesn't already exist
			trigger = trig;
		}
	}

	@Override
	protected void wipeStaticTrigger() {
		trigger = null; // remove so a new one will be created when next discovered
	}

	@Override
	protected String getStartDateConfigLookup() {
		return "FAST_START_DATE_CFUM_START";
	}

	@Override
	protected Long getMillisecondsBetweenPolls() {
		// Ten seconds between polls.
		return 10 * 1000L;
	}

	@Override
	protected TimedLock getTimedLock() {
		return TIMED_LOCK;
	}
}
