/*
 * Aborts a firmware upgrade job on its RA targets. Each target is marked aborted in the database,
 * and then a firmware event is queued on the fast-poll queue for every camera the target covers,
 * addressed through the RA's IP.
 */
package com.elnoto.utils;

import com.elnoto.db.firmware.FirmwareUpgradeDto;
import com.elnoto.db.firmware.FwTargetDao;
import com.elnoto.db.queue.QueueDao;
import com.elnoto.libraries.vnnjsonobjects.CFUMEvents;
import com.elnoto.libraries.vnnjsonobjects.Events;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;

import java.sql.SQLException;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.log4j.Logger;

@Default
@ApplicationScoped
public class CFUMService {
	
	@Inject
	private Logger log;
	
	@Inject
	private QueueDao queueDao;
	
	@Inject
	private FwTargetDao fwTargetDao;
	
	/**
	 * Cancels the job on every RA target still active for it; a job just bound from the cloud and
	 * never stored (its file failed verification) on the targets the cloud sent.
	 */
	public void addAgentCancelEvent(FirmwareUpgradeDto job, CFUMEvents cfumEvent) {
		// Targets carried on the job take precedence; only when they are null are the job's active
		// targets loaded by id.
		for (FirmwareUpgradeDto.RATarget ra : job.getTargets() != null ? job.getTargets() : fwTargetDao.getActiveTargets(job.getId())) {
			addAgentCancelEventForRa(job, cfumEvent, ra);
		}
	}
	
	public void addAgentCancelEventForRa(FirmwareUpgradeDto job, CFUMEvents cfumEvent, FirmwareUpgradeDto.RATarget ra) {
		log.info("adding event for job: " + job.getId());
		Events firmwareEvent = new Events().asFirmwareEvents(cfumEvent, job.getIdAsString(), "cfum event");
		
		// The database update comes first; if it throws SQLException, no events are queued for
		// this RA. The same Events instance is reused for all of its cameras.
		try {
			ra.setAborted(true);
			fwTargetDao.update(ra);
			
			for (FirmwareUpgradeDto.CameraTarget target : ra.getTargets()) {
				Camera camera = new Camera(target.getIpAddress());
				queueDao.addToFastPollQueue(camera, firmwareEvent, ra.getIpAddress());
			}
		} catch (SQLException e) {
			log.error("Failed to update the RA target aborted status in the database", e);
		}
	}
}
