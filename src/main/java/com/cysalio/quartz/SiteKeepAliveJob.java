/*
 * Every 20 minutes sends a keep-alive message. The message is a CompanyName built by CAUtils, with
 * Command set to KEEP_ALIVE and its site email, address, VMS and debug data removed. It is
 * serialized with the vnnformat Gson and passed to DiscoverRA.SendToVNN.
 */
package com.cysalio.quartz;

import com.cysalio.utils.DiscoverRA;
import com.elnoto.libraries.quartz.QuartzJob;
import com.elnoto.libraries.vnnjsonobjects.CompanyName;
import com.elnoto.utils.CAUtils;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.elnoto.viakoolibraries.locking.TimedLock;

import java.util.Date;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Trigger;

@ApplicationScoped
public class SiteKeepAliveJob extends QuartzJob {
    private static Logger log = Logger.getLogger(SiteKeepAliveJob.class.getName());
    
    /**
     * Built with 1,200,000 ms, the same as the 20-minute poll interval.
     */
    private static final TimedLock timedLock = new TimedLock(1200000L, SiteKeepAliveJob.class.getSimpleName());
    private static JobDetail jobDetail = null;
    private static Trigger trigger = null;

    @Inject
    private CAUtils caUtils;
    @Inject
    private DiscoverRA discoverRA;
    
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
        return this.trigger;
    }

    @Override
    protected void setStaticTrigger(Trigger trig) {
        // Replaces any stored trigger without checking.
        this.trigger = trig;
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
    protected void childExecute(JobExecutionContext jec) throws JobExecutionException {
        log.debug("SITE KEEP ALIVE: " + new Date());
        CompanyName companyName = caUtils.generateAndPopulateCompanyName();
        companyName.Command = "KEEP_ALIVE";
        //Clean out things not necessary to a keep alive:
        companyName.site.siteEmail = null;
        companyName.site.siteAddress = null;
        companyName.site.siteVMS = null;
        companyName.site.wipeDebug();
        // Sent once per run with no retry and no try block, so any runtime exception from the send
        // leaves childExecute.
        discoverRA.SendToVNN(GsonUtils.getVnnformatGson().toJson(companyName), false);
        log.debug("SENT KEEP ALIVE DONE: " + new Date());
    }

    @Override
    protected String getStartDateConfigLookup() {
        return "FAST_START_DATE_KEEP_ALIVE";
    }

    @Override
    protected Long getMillisecondsBetweenPolls() {
        int minutes = 20;
        // 20 * 60 * 1000 = 1,200,000 ms.
        return minutes * 60 * 1000L;
    }
    
}
