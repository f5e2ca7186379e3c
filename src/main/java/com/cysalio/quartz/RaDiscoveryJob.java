/*
 * Polled job that hands all of its work to RaCaUpdateAndSend once per poll, passing false. Its
 * scheduling state and lock are held in static fields shared by all instances.
 */
package com.cysalio.quartz;

import com.cysalio.utils.RaCaUpdateAndSend;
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
 * Class RaDiscoveryJob
 * - runs the RA/CA update and send on each poll
 */
@ApplicationScoped
public class RaDiscoveryJob extends QuartzJob {
	private Logger log = Logger.getLogger(RaDiscoveryJob.class.getName());
	@Inject
	private RaCaUpdateAndSend raCaUpdateAndSend;
	/**
	 * Class-wide lock handed to the base class through getTimedLock.
	 */
	private final static TimedLock timedLock = new TimedLock(60000L, RaDiscoveryJob.class.getSimpleName());
	private static JobDetail jobDetail = null;
	private static Trigger trigger = null;

	@Override
	protected JobDetail getStaticJobDetail() {
		return jobDetail;
	}

	@Override
	protected void setStaticJobDetail(JobDetail jobDetail) {
		// Writes the static field despite the this prefix, so every instance sees the same detail.
		this.jobDetail = jobDetail;
	}

	@Override
	protected Trigger getStaticTrigger() {
		return trigger;
	}

	@Override
	protected void setStaticTrigger(Trigger trig) {
		if (trigger==null) {    // only set if doesn't already exist
			trigger=trig;
		}
	}

	@Override
	protected void wipeStaticTrigger() {
		trigger=null;   //remove so a new one will be created when next discovered
	}

	@Override
	protected TimedLock getTimedLock() {
		return timedLock;
	}

	@Override
	public void childExecute(JobExecutionContext context) throws JobExecutionException {
		// Nothing here catches a failure from the update, so it reaches the caller.
		raCaUpdateAndSend.startUpdateAndSend(false);
	}

	@Override
	protected String getStartDateConfigLookup() {
		return "FAST_START_DATE_RA_DISCOVERY_JOB";
	}

	@Override
	protected Long getMillisecondsBetweenPolls() {
		// Sixty seconds between polls.
		return 60 * 1000L;
	}
}
