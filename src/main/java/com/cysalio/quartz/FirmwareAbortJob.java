/*
 * Polled job that carries out requested firmware-upgrade aborts. Each pass loads the jobs flagged
 * abortRequested and marks their not-yet-aborted targets aborted. Targets that never started
 * (NotExist or Pending) are closed as Completed with a cancel event. Each target still not
 * Completed then has its status refreshed from its remote agent, and if it is still unfinished, an
 * abort request for the job goes to every target of that job. The job detail, trigger and lock are
 * static, so all instances share them.
 */
package com.cysalio.quartz;

import com.j256.ormlite.stmt.QueryBuilder;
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
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.elnoto.viakoolibraries.locking.TimedLock;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Trigger;

@ApplicationScoped
public class FirmwareAbortJob extends QuartzJob {
	private final CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(FirmwareAbortJob.class);
	/**
	 * One lock object for the class, handed to the base class through getTimedLock so every
	 * instance uses the same lock.
	 */
	private final static TimedLock timedLock = new TimedLock(300000L, FirmwareAbortJob.class.getSimpleName());
	private static JobDetail jobDetail = null;
	private static Trigger trigger = null;
	@Inject
	private FwTargetDao fwTargetDao;
	@Inject
	private FwUpgradeJobDao fwUpgradeJobDao;
	@Inject
	@SecureContext.Agent
	private WebUtils webUtils;
	@Inject
	private CFUMService cfumService;
	@Inject
	private SystemInfoDao systemInfoDao;

	@Override
	protected void childExecute(JobExecutionContext jec) {
		try {
			// Each job with abortRequested set is handled on its own; an SQLException outside the
			// per-target try ends the whole pass.
			List<FirmwareUpgradeDto> abortRequestedJobs = fwUpgradeJobDao.queryForEq("abortRequested", true);

			for (FirmwareUpgradeDto abortRequestedJob : abortRequestedJobs) {
				QueryBuilder<FirmwareUpgradeDto.RATarget, Integer> queryBuilder = fwTargetDao.queryBuilder();

				queryBuilder.where().eq("jobId", abortRequestedJob.getId()).and().eq("aborted", false);

				List<FirmwareUpgradeDto.RATarget> raPendingTargets = queryBuilder.query();

				// Every pending target is flagged aborted and saved, whatever its status; only
				// targets that never started are also closed out here.
				for (FirmwareUpgradeDto.RATarget ra : raPendingTargets) {
					ra.setAborted(true);

					if (ra.getStatus().equals(FirmwareUpgradeDto.JobStatus.NotExist) || ra.getStatus().equals(FirmwareUpgradeDto.JobStatus.Pending)) {
						ra.setStatus(FirmwareUpgradeDto.JobStatus.Completed);
						log.info("Gson value: " + GsonUtils.getBasicGson().toJson(ra));
						cfumService.addAgentCancelEventForRa(abortRequestedJob, CFUMEvents.CANCELLED, ra);
					}

					fwTargetDao.update(ra);
				}

				// Second query on the same job: targets whose targetStatus is not Completed, so
				// those just closed above are excluded.
				queryBuilder.where().eq("jobId", abortRequestedJob.getId()).and().ne("targetStatus", FirmwareUpgradeDto.JobStatus.Completed);

				List<FirmwareUpgradeDto.RATarget> raInProgressTargets = queryBuilder.query();

				for (FirmwareUpgradeDto.RATarget ra : raInProgressTargets) {
					try {
						// The remote status is refreshed first, so a target that finished on its
						// own is not sent an abort.
						updateTargetJobStatus(ra);

						if (!ra.getStatus().equals(FirmwareUpgradeDto.JobStatus.Completed)) {
							// abortJobInRA sends the request to every target of the job, not only
							// this one.
							abortJobInRA(ra.getJobId());
						}
					} catch (SQLException | IOException e) {
						// A failure on one target (unreachable agent, unexpected reply, database
						// error) is logged and the loop moves on to the next target.
						log.error("Failed to abort job", e);
					}
				}
			}
		} catch (SQLException e) {
			log.error("Error in accessing the database", e);
		}
	}

	/**
	 * Asks the agent at the target's recorded address for the job status and stores it on the
	 * target row. The reply must be a JsonResponse that worked and also a JobStatusResponse. A
	 * reply that did not work is raised as ConnectException, so the caller treats the target as
	 * unreachable.
	 */
	private void updateTargetJobStatus(FirmwareUpgradeDto.RATarget ra) throws SQLException, IOException {
		JobStatusRequest statusRequest = new JobStatusRequest();

		statusRequest.setJobId(ra.getJobId());

		try {
			SystemInfoDto systemInfo = systemInfoDao.get(ra.getIpAddress());

			URI uri = systemInfo.getURI();
			ElnotoJson res = webUtils.httpPostForNewApi(uri, "firmware", "getJobStatus", statusRequest);

			log.info(res);

			if (!(res instanceof JsonResponse)) {
				throw new IOException("Cannot parse response, not of type JsonResponse");
			}
			if (!((JsonResponse) res).getWorked()) {
				log.error("Failed to get Job Status: " + ((JsonResponse) res).getMessage());

				throw new ConnectException(ra.getIpAddress() + " is not reachable");
			}
			if (!(res instanceof JobStatusResponse)) {
				throw new IOException("Cannot parse response, not of type JobStatusResponse");
			}

			ra.setStatus(((JobStatusResponse) res).getJobStatus());

			fwTargetDao.update(ra);
		} catch (URISyntaxException e) {
			// A malformed agent address surfaces as IOException, so the caller handles it with the
			// other per-target failures.
			throw new IOException("Syntax Exception in updateStatus call ", e);
		}
	}

	/**
	 * Sends requestAbort for the given job to each of its targets. Only JobStatusResponse replies
	 * are applied: the status is copied when present, the aborted flag is set only when the agent
	 * reports success, and the row is saved. Any other reply leaves the row untouched.
	 */
	public void abortJobInRA(Long jobId) throws SQLException {
		List<FirmwareUpgradeDto.RATarget> raTarget = fwTargetDao.queryBuilder().where().eq("jobId", jobId).query();

		for (FirmwareUpgradeDto.RATarget ra : raTarget) {
			try {
				JobStatusRequest abortRequest = new JobStatusRequest();

				abortRequest.setJobId(ra.getJobId());

				SystemInfoDto systemInfo = systemInfoDao.get(ra.getIpAddress());
				URI uri = systemInfo.getURI();
				ElnotoJson res = webUtils.httpPostForNewApi(uri, "firmware", "requestAbort", abortRequest);

				log.info(res);

				if (res instanceof JobStatusResponse) {
					JobStatusResponse response = (JobStatusResponse) res;

					if (response.hasJobStatus()) {
						ra.setStatus(response.getJobStatus());
					}
					if (response.getWorked()) {
						ra.setAborted(true);
					} else {
						log.error("Could not abort job [" + jobId + "] due to - " + response.getMessage());
					}

					fwTargetDao.update(ra);
				}
			} catch (URISyntaxException e) {
				// A bad address skips only that target; an SQLException ends the loop and
				// propagates.
				log.error("Syntax Exception in updateStatus call ", e);
			}
		}
	}

	@Override
	protected JobDetail getStaticJobDetail() {
		return jobDetail;
	}

	@Override
	protected void setStaticJobDetail(JobDetail jobDetail) {
		// Although written through this, the field is static, so the job detail is shared by all
		// instances.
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
		return "FAST_START_DATE_CFUM_ABORT";
	}

	@Override
	protected Long getMillisecondsBetweenPolls() {
		// Ten seconds between polls.
		return 10 * 1000L;
	}

	@Override
	protected TimedLock getTimedLock() {
		return timedLock;
	}
}
