/*
 * Every five minutes rebuilds all fast poll listeners through FastPollSetup.setUpAllistening, and
 * tears them all down when the job is stopped. Any exception during a refresh is logged, so a
 * failed refresh does not fail the run. The job detail and trigger live in static fields shared by
 * every instance.
 */
package com.cysalio.quartz;

import com.elnoto.fastalert.FastPollSetup;
import com.elnoto.libraries.quartz.QuartzJob;
import com.elnoto.viakoolibraries.locking.TimedLock;

import java.util.concurrent.TimeUnit;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Trigger;

@ApplicationScoped
public class RefreshFastPollListenersJob extends QuartzJob {
    private static Logger log = Logger.getLogger(RefreshFastPollListenersJob.class.getName());
    
    /**
     * Built with 300,000 ms, the same as the five-minute poll interval.
     */
    private static final TimedLock timedLock = new TimedLock(300000L, RefreshFastPollListenersJob.class.getSimpleName());
    private static JobDetail jobDetail = null;
    private static Trigger trigger = null;
    
    @Inject
    private FastPollSetup fastPollSetup;
    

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
        // Keeps the first trigger. Later ones are ignored until wipeStaticTrigger sets the field
        // back to null.
        if(trigger == null) {
            trigger = trig;
        } 
    }

    @Override
    protected void wipeStaticTrigger() {
        this.trigger = null;
    }

    @Override
    protected TimedLock getTimedLock() {
        return timedLock;
    }

    @Override
    public void childExecute(JobExecutionContext jec) throws JobExecutionException {
        log.debug("REFRESHING ALL FAST POLL LISTENERS");
        try {
            // Called on every run, not only the first, so the listeners are set up again each
            // time.
            fastPollSetup.setUpAllistening();
        } catch (Exception e) {
            log.error("", e);
        }
    }
    
    /**
     * The fast poll listeners live beyond a single run and therefore must be
     * torn down when the job stops
     */
    @Override
    public void stopJob() {
        super.stopJob();
        fastPollSetup.tearDownAll();
    }

    @Override
    protected String getStartDateConfigLookup() {
        return "FAST_START_DATE_REFRESH_FAST_POLL_LISTENERS";
    }

    @Override
    protected Long getMillisecondsBetweenPolls() {
        // Converts 5 minutes with TimeUnit, giving 300,000 ms.
        return TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);
    }
    
}
