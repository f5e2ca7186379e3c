/*
 * Starts the application's background work when the servlet context comes up and stops the Quartz
 * scheduler when it goes down. contextInitialized runs startup initialisation and the restart job,
 * applies the fast-alerting setting and starts each injected job. It then adds a nightly
 * TrimLogJob trigger and starts the injected scheduler. Each job step sits in its own try, so one
 * failure is logged and the rest still run.
 */
package com.elnoto.web.listener;

import com.cysalio.quartz.CARestartJob;
import com.cysalio.quartz.FirmwareUpgradeJob;
import com.cysalio.quartz.RaDiscoveryJob;
import com.cysalio.quartz.ShareConfigToRAs;
import com.cysalio.quartz.SiteKeepAliveJob;
import com.cysalio.quartz.UploadCacheJob;
import com.cysalio.startup.CaStartupInit;
import com.elnoto.config.CAConfigService;
import com.elnoto.libraries.quartz.TrimLogJob;

import javax.inject.Inject;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import org.apache.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

@WebListener
public class QuartzListener
    implements ServletContextListener {

  private static Logger log = Logger.getLogger(QuartzListener.class.getName());

  @Inject
  private CAConfigService configService;

  @Inject
  private RaDiscoveryJob raDiscovery;

  @Inject
  private ShareConfigToRAs shareConfig;

  @Inject
  private UploadCacheJob cacheUpload;

  @Inject
  private SiteKeepAliveJob siteKeepAlive;

  @Inject
  private Scheduler scheduler;

  @Inject
  private FirmwareUpgradeJob firmwareUpgradeJob;

  @Inject
  private CaStartupInit startupInit;

  @Inject
  private CARestartJob caRestartJob;

  @Override
  public void contextInitialized(ServletContextEvent sce) {
    log.debug("------- Initializing ----------------------");

    try {
      log.debug("------- Initialization Complete -----------");
      log.debug("------- Scheduling Job  -------------------");

      try {
        // initialize and the restart job share one try, so if initialize throws, the restart job
        // is not started.
        startupInit.initialize();
        caRestartJob.startJob();
      } catch (Exception e) {
        log.error("", e);
      }

      try {
        configService.enableOrDisableFastAlertingViaConfig();
      } catch (Exception e) {
        log.error("", e);
      }

      try {
        shareConfig.startJob();
      } catch (Exception e) {
        log.error("", e);
      }

      try {
        cacheUpload.startJob();
      } catch (Exception e) {
        log.error("", e);
      }

      try {
        raDiscovery.startJob();
      } catch (Exception e) {
        log.error("", e);
      }

      try {
        siteKeepAlive.startJob();
      } catch (Exception e) {
        log.error("", e);
      }

      try {
        firmwareUpgradeJob.startJob();
      } catch (Exception e) {
        log.error("", e);
      }

      log.debug("---Sched Job3");

      JobDetail job3 = JobBuilder.newJob(TrimLogJob.class).withIdentity("job3", "group3").build();
      // Quartz cron fields are seconds, minutes, hours, day of month, month and day of week, so
      // this fires every day at 02:00:00.
      String scheduleTime3 = "0 0 2 * * ?";

      Trigger trig3 = TriggerBuilder.newTrigger().withIdentity("thirdtrigger", "group3")
          .withSchedule(CronScheduleBuilder.cronSchedule(scheduleTime3)).forJob("job3", "group3").build();

      // If scheduling fails, the outer catch skips scheduler.start, and the error goes only to
      // standard error.
      scheduler.scheduleJob(job3, trig3);

      // auto start scheduler
      scheduler.start();
      log.debug("------- Started Scheduler -----------------");
    } catch (Exception ex) {
      System.err.println(ex.getMessage());
    }
  }

  @Override
  public void contextDestroyed(ServletContextEvent sce) {

    try {
      // shutdown() does not wait for running jobs to finish; the sleep then delays the return by
      // one second.
      scheduler.shutdown();
      Thread.sleep(1000);
      log.debug("------- Scheduler Killed -----------------");
    } catch (SchedulerException | InterruptedException ex) {
      System.err
          .println(ex.getMessage());
    }
  }
}
