/*
 * Every five minutes sends one site configuration to each recording agent address listed by
 * SystemInfoDao. childExecute builds a single SiteConfigOptions from CAConfigService: the fast
 * poll interval, the custom agent parameters and, when present, the triggered events as JSON. It
 * then runs one ShareConfig task per address on a new thread pool, waits for the tasks against a
 * one-minute deadline and shuts the pool down. Each task looks up CACommunication through
 * BeanHolder and calls sendGenericConfigToRA.
 */
package com.cysalio.quartz;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.cysalio.communication.CACommunication;
import com.elnoto.config.CAConfigService;
import com.elnoto.db.systeminfo.SystemInfoDao;
import com.elnoto.libraries.communicaton.SiteConfigOptions;
import com.elnoto.libraries.quartz.QuartzJob;
import com.elnoto.platform.BeanHolder;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.elnoto.viakoolibraries.locking.TimedLock;

import java.net.InetAddress;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Trigger;

@ApplicationScoped
public class ShareConfigToRAs extends QuartzJob {
    private static Logger log = Logger.getLogger(ShareConfigToRAs.class.getName());
    
    /**
     * Built with 300,000 ms, the same as the five-minute poll interval.
     */
    private static final TimedLock timedLock = new TimedLock(300000L, ShareConfigToRAs.class.getSimpleName());
    private static JobDetail jobDetail = null;
    private static Trigger trigger = null;

    @Inject
    private CAConfigService caConfig;
    @Inject
    private SystemInfoDao systemInfoDao;
    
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
    
    /**
     * Runnable for one address. Every task holds the same SiteConfigOptions instance, which is
     * shared rather than copied per task.
     */
    private class ShareConfig implements Runnable {
        private final InetAddress ipAddr;
        private final SiteConfigOptions config;
        
        public ShareConfig (InetAddress ipAddr, SiteConfigOptions config) {
            this.ipAddr = ipAddr;
            this.config = config;
        }

        @Override
        public void run() {
            // Looked up at run time on the pool thread rather than taken from an injected field.
            CACommunication comm = BeanHolder.getBean(CACommunication.class);
            
            comm.sendGenericConfigToRA(ipAddr, config);
        }
    }
    
    @Override
    public void childExecute(JobExecutionContext jec) throws JobExecutionException {
        try {
            List<InetAddress> raIpAddresses = systemInfoDao.getRAIPAddresses();
            // A null or empty list skips the run. This also avoids asking
            // Executors.newFixedThreadPool for zero threads, which it rejects.
            if (raIpAddresses != null && !raIpAddresses.isEmpty()) {
                SiteConfigOptions config = new SiteConfigOptions();
                config.setCameraFastPollSecondsInterval(caConfig.getCameraFastAlertIntervalInSeconds());
                config.setCustomAgentParams(caConfig.getCustomAgentParams());
                Map<String, String> triggeredEvents = caConfig.getTriggeredEventsAsMap();
                // When the map is null, the triggered events are left unset on the options.
                if (triggeredEvents != null) {
                    config.setTriggeredEvents(GsonUtils.getBasicGson().toJson(triggeredEvents));
                }
                //Done compiling config, now share it with RAs
                ExecutorService executorService = Executors.newFixedThreadPool(raIpAddresses.size(),
                        new ThreadFactoryBuilder()
                        .setNameFormat(this.getClass().getSimpleName().concat("-%d"))
                        .build());

                // The pool built above has one thread per address, named ShareConfigToRAs-0,
                // ShareConfigToRAs-1 and so on, so every send can start at once. The futures are
                // kept in submission order.
                List<Future> futureList = new ArrayList<>();
                for (InetAddress ip : raIpAddresses) {
                    Runnable shareConfig = new ShareConfig(ip, config);
                    futureList.add(executorService.submit(shareConfig));
                }

                // The deadline is checked only before each wait, and one wait can last 10 s, so
                // the loop may run up to about 70 s. A future that times out stays at the head of
                // the list and is waited on again; a failed one is logged and taken off.
                long endTime = System.currentTimeMillis() + (1 * 60 * 1000);
                while (!futureList.isEmpty() && System.currentTimeMillis() < endTime) {
                    try {
                        futureList.get(0).get(10, TimeUnit.SECONDS);
                        futureList.remove(0);
                    } catch (ExecutionException e) {
                        futureList.remove(0);
                        log.error("", e);
                    } catch (InterruptedException | TimeoutException e) {
                    }
                }
                // Interrupts any sends still running when the wait ends. A new pool is created on
                // every run.
                executorService.shutdownNow();
            }
        } catch (SQLException e) {
            log.error("", e);
        } catch (Exception e) {
            // Any exception other than SQLException is printed to standard error as well as
            // logged.
            System.err.println("Exception in " + this.getClass().getSimpleName());
            log.error("", e);
        }
    }

    @Override
    protected String getStartDateConfigLookup() {
        return "FAST_START_DATE_SHARE_CONFIG_TO_RAS";
    }

    @Override
    protected Long getMillisecondsBetweenPolls() {
        // 5 * 60 * 1000 = 300,000 ms.
        return 5*60*1000L;
    }

}
