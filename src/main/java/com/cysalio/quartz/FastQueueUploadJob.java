package com.cysalio.quartz;

import com.cysalio.utils.DiscoverRA;
import com.elnoto.config.CAConfigService;
import com.elnoto.db.queue.QueueDao;
import com.elnoto.db.queue.QueueDto;
import com.elnoto.libraries.quartz.QuartzJob;
import com.elnoto.viakoolibraries.locking.TimedLock;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Trigger;

/**
 * Sends the highest priority queued item on each poll and removes it once sent.
 */
@ApplicationScoped
public class FastQueueUploadJob extends QuartzJob {
	private static Logger log = Logger.getLogger(FastQueueUploadJob.class.getName());
	private final static TimedLock timedLock = new TimedLock(CAConfigService.FAST_QUEUE_LOCK_TIMEOUT, FastQueueUploadJob.class.getSimpleName());
	private static JobDetail jobDetail = null;
	private static Trigger trigger = null;
	@Inject
	private DiscoverRA discoverRA;
	@Inject
	private QueueDao queueDao;

	// Each QuartzJob needs a method like this. 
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
	/**
	 * Return the shared TimedLock instance for this class. This allows all
	 * instances of this class to access the same TimedLock instance
	 */
	protected TimedLock getTimedLock() {
		return timedLock;
	}

	@Override
	public void childExecute(JobExecutionContext jec) throws JobExecutionException {
		try {
			// Expired items are cleared before the pick, so the pick only sees what remains.
			queueDao.clearExpiredFromQueue();
			QueueDto queueToSend;
			// Sends at most one item per poll, every 20 s. A null result means the queue is empty
			// and nothing is sent.
			if ((queueToSend=queueDao.getHighestPriorityItem())!=null) {
				boolean success=discoverRA.SendToVNN(queueToSend.getJson(),false);
				// After a failed send the item stays queued and is tried again on a later poll.
				if (success) {
					queueDao.removeById(queueToSend);
					timedLock.refreshLock();
				}
			}
		} catch (Exception e) {
			log.error("",e);
		}
	}

	@Override
	protected String getStartDateConfigLookup() {
		return "FAST_START_DATE_QUEUE_UPLOAD";
	}

	@Override
	protected Long getMillisecondsBetweenPolls() {
		return 20 * 1000L;
	}

}
