package com.cysalio.quartz;

import com.elnoto.libraries.quartz.QuartzJob;
import com.elnoto.viakoolibraries.locking.TimedLock;
import com.elnoto.viakoolibraries.utils.RestartService;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Trigger;

/**
 * Keeps the CA restart task scheduled and delays it while registered workers are busy.
 */
public class CARestartJob extends QuartzJob {
	private static Logger log = Logger.getLogger(CARestartJob.class.getName());
	/**
	 * Static, so every instance of the job shares this one lock.
	 */
	private final static TimedLock timedLock = new TimedLock(300000L, CARestartJob.class.getSimpleName());
	private static JobDetail jobDetail = null;
	private static Trigger trigger = null;
	/**
	 * Static, so the static unregister and every job instance see the same map. Registering a
	 * worker name again replaces its limit.
	 */
	private static ConcurrentHashMap<String,DelayLimit> working = new ConcurrentHashMap<>();
	/**
	 * Delays are allowed for up to one day past initialScheduledDate.
	 */
	private static long maximum=1;
	private static TimeUnit maximumUnit=TimeUnit.DAYS;
	@Inject private RestartService restartService;
	//capture invocation start (or, made before any restart task existed, at the first delayAllowed())
	private Date initialScheduledDate=restartService.queryCARestartTask();
	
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
		if (trigger==null) {	// only set if doesn't already exist
			trigger=trig;
		}
	}
	@Override
	protected void wipeStaticTrigger() {
		trigger=null;	//remove so a new one will be created when next discovered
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
		Date date=restartService.queryCARestartTask();
		// With no restart task scheduled, the restart task is rescheduled and the dead-restart
		// task is rebuilt.
		if (date==null) {
			restartService.rescheduleCARestartTask();
			restartService.descheduleCADeadRestartTask();
			restartService.rescheduleCADeadRestartTask();
		}
		// While the one-day window is open and any registered worker's limit has not passed and
		// ends inside it, each poll pushes the restart back by an hour. The poll runs every five minutes.
		if (delayAllowed() && working.values().stream().anyMatch(limit -> delayAllowed(limit) &&
				limit.start.getTime()+TimeUnit.MILLISECONDS.convert(limit.limit,limit.limitUnit) > new Date().getTime())) {
			restartService.delayCARestartTask(1, TimeUnit.HOURS);
		}
	} catch (Exception e) {
		// All failures are logged here, so childExecute never throws.
		log.error("",e);
	}
   }

   @Override
	protected String getStartDateConfigLookup() {
   	return "FAST_START_DATE_CA_RESTART";
	}
   @Override
	protected Long getMillisecondsBetweenPolls() {
    	// Five minutes is 300000 ms.
    	return TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);
	}

    /**
     * True while now is before initialScheduledDate plus one day. For example, scheduled at 10:00
     * means delays are allowed until 10:00 the next day.
     */
    public boolean delayAllowed() {
        if (initialScheduledDate == null) initialScheduledDate = restartService.queryCARestartTask();
        return new Date(initialScheduledDate.getTime()+TimeUnit.MILLISECONDS.convert(maximum,maximumUnit)).getTime()>
        		new Date().getTime();
    }

    /**
     * True when the limit ends before that same one-day cutoff. With a cutoff of 10:00 tomorrow, a
     * limit of 2 hours started at 09:00 today ends at 11:00 today and is allowed.
     */
    public boolean delayAllowed(DelayLimit limit) {
        return new Date(initialScheduledDate.getTime()+TimeUnit.MILLISECONDS.convert(maximum,maximumUnit)).getTime()>
        		new Date(limit.start.getTime()+TimeUnit.MILLISECONDS.convert(limit.limit,limit.limitUnit)).getTime();
    }

    /**
     * Throws DelayException once the one-day window has passed. Only the window is checked here,
     * not the limit's own end.
     */
    public void register(String worker, DelayLimit limit) throws DelayException {
        if (!delayAllowed()) throw new DelayException();
        working.put(worker, limit);
    }
    /**
     * Removing an unknown worker does nothing. Once the map is empty, childExecute stops delaying
     * the restart.
     */
    public static void unregister(String worker) {
        working.remove(worker);
    }

    /**
     * This is an inner class, so building one needs an enclosing CARestartJob instance.
     */
    public class DelayLimit {
        //when invocation occurred
        Date start;
        //desired limit added to the start time - describes the optimal wait time
        long limit;
        TimeUnit limitUnit;

        public DelayLimit(long limit, TimeUnit limitUnit) {
            // The limit is measured from construction time.
            start = new Date();
            this.limit = limit;
            this.limitUnit = limitUnit;
        }

        private DelayLimit() {
        }
    }

    public static class DelayException extends Exception {
    }
}
