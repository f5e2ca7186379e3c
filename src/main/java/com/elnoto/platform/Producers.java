/*
 * Supplies the CDI beans for logging, storage and scheduling. A Logger is made for each injection
 * point. One pooled SQLite connection source per application scope is opened, its tables are
 * created and default rows are inserted. One in-memory Quartz scheduler per application scope
 * takes each job instance from CDI when the job class is a resolvable bean, or else builds it
 * reflectively. Disposers unregister the DAOs, close the source and shut the scheduler down when
 * the scope ends.
 */
package com.elnoto.platform;

import com.elnoto.config.CAConfigService;
import com.elnoto.db.cache.CacheDto;
import com.elnoto.db.collectoragent.CollectorAgentDto;
import com.elnoto.db.config.ConfigDto;
import com.elnoto.db.firmware.FirmwareUpgradeDto;
import com.elnoto.db.oid.OidDto;
import com.elnoto.db.persister.InetAddressPersister;
import com.elnoto.db.persister.MacAddressPersister;
import com.elnoto.db.proxy.ProxyDto;
import com.elnoto.db.queue.QueueDto;
import com.elnoto.db.systeminfo.SystemInfoDto;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.field.DataPersisterManager;
import com.j256.ormlite.jdbc.JdbcPooledConnectionSource;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Properties;
import java.util.UUID;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Disposes;
import javax.enterprise.inject.Produces;
import javax.enterprise.inject.spi.CDI;
import javax.enterprise.inject.spi.InjectionPoint;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.simpl.RAMJobStore;
import org.quartz.simpl.SimpleThreadPool;

/** Producers of the application-wide Logger, database connection and Quartz scheduler. */
public class Producers {

    /**
     * Each entity in this array gets its table at start-up, created in array order; the RATarget
     * table is added separately from its own table config.
     */
    private static final Class<?>[] TABLES = {CollectorAgentDto.class, SystemInfoDto.class, CacheDto.class,
            ConfigDto.class, OidDto.class, ProxyDto.class, QueueDto.class, FirmwareUpgradeDto.class};

    @Produces
    public Logger logger(InjectionPoint injectionPoint) {
        // The logger is named after the class that declares the injected member, so each injecting
        // class logs under its own category.
        return Logger.getLogger(injectionPoint.getMember().getDeclaringClass());
    }

    /** The one SQLite database of the agent; tables and default rows are created when missing. */
    @Produces
    @ApplicationScoped
    public ConnectionSource connectionSource(CAConfigService configService) throws SQLException {
        // The custom persisters must be registered before any table or DAO is built, so that
        // InetAddress and MAC address fields can be mapped to columns.
        DataPersisterManager.registerDataPersisters(InetAddressPersister.getSingleton(), MacAddressPersister.getSingleton());
        // No separator is added between path and name: a path "/var/ca/" and name "agent" give
        // "jdbc:sqlite:/var/ca/agent.db", so the configured path must end with one.
        ConnectionSource source = new JdbcPooledConnectionSource(
                "jdbc:sqlite:" + configService.getDatabasePath() + configService.getDatabaseName() + ".db");
        for (Class<?> table : TABLES) {
            // An existing table is left as it is, so data survives restarts.
            TableUtils.createTableIfNotExists(source, table);
        }
        TableUtils.createTableIfNotExists(source, FirmwareUpgradeDto.RATarget.getDatabaseTableConfig());
        Dao<ConfigDto, String> config = DaoManager.createDao(source, ConfigDto.class);
        for (String[] row : CAConfigService.DEFAULT_CONFIG_VALUES) {
            // A row is inserted only when none with the entity's id exists, so stored values are
            // not reset to defaults on restart.
            config.createIfNotExists(new ConfigDto(row[0], row[1]));
        }
        Dao<ProxyDto, String> proxy = DaoManager.createDao(source, ProxyDto.class);
        // Ensures there is a proxy row, built by ProxyDto's no-arg constructor, unless one with
        // its id already exists.
        proxy.createIfNotExists(new ProxyDto());
        return source;
    }

    public void closeConnectionSource(@Disposes ConnectionSource source) {
        // Cached DAOs tied to this source are dropped before it closes.
        DaoManager.unregisterDaos(source);
        source.closeQuietly();
    }

    /** In-memory Quartz scheduler whose jobs come from CDI, so @Inject works inside them. */
    @Produces
    @ApplicationScoped
    public Scheduler scheduler() throws SchedulerException {
        Properties properties = new Properties();
        // The random suffix gives each scheduler its own instance name; StdSchedulerFactory would
        // otherwise return an existing scheduler registered under the same name.
        properties.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, "CollectorAgent-" + UUID.randomUUID());
        properties.setProperty(StdSchedulerFactory.PROP_THREAD_POOL_CLASS, SimpleThreadPool.class.getName());
        // At most five jobs run at the same time.
        properties.setProperty("org.quartz.threadPool.threadCount", "5");
        // Jobs and triggers live only in memory and are gone after a restart.
        properties.setProperty(StdSchedulerFactory.PROP_JOB_STORE_CLASS, RAMJobStore.class.getName());
        Scheduler scheduler = new StdSchedulerFactory(properties).getScheduler();
        // The factory is asked for every firing, so each execution gets its job from newJob.
        scheduler.setJobFactory((bundle, sched) -> newJob(bundle.getJobDetail().getJobClass()));
        return scheduler;
    }

    public void closeScheduler(@Disposes Scheduler scheduler) throws SchedulerException {
        // Shuts down without waiting for running jobs to finish.
        scheduler.shutdown();
    }

    private static Job newJob(Class<? extends Job> jobClass) throws SchedulerException {
        // isResolvable holds only when exactly one bean matches the class; that bean's instance
        // comes from BeanHolder.
        if (CDI.current().select(jobClass).isResolvable()) {
            return BeanHolder.getBean(jobClass);
        }
        // plain Quartz jobs that are no beans
        try {
            // Needs a no-arg constructor; a missing or inaccessible one ends in the catch below.
            return jobClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // Wrapped as a SchedulerException, which is the type the job factory may throw.
            throw new SchedulerException("Cannot create job " + jobClass.getName(), e);
        }
    }
}
