/*
 * Every hour sends the items in a local cache, oldest first, to the vnnIp held in the collector
 * agent record. Each item is sent compressed, and a decompressed send is tried when the compressed
 * one gets no answer. An item is deleted only after a reply containing "Done storing". The loop
 * ends when the cache is empty, when both sends get no answer, or when a reply lacks that
 * confirmation, and the database is then vacuumed.
 */
package com.cysalio.quartz;

import com.elnoto.db.cache.CacheDao;
import com.elnoto.db.cache.CacheDto;
import com.elnoto.db.collectoragent.CollectorAgentDao;
import com.elnoto.libraries.quartz.QuartzJob;
import com.elnoto.libraries.utils.VnnContact;
import com.elnoto.libraries.utils.ZipUtils;
import com.elnoto.viakoolibraries.locking.TimedLock;

import java.sql.SQLException;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Trigger;

@ApplicationScoped
public class UploadCacheJob extends QuartzJob {
    private static Logger log = Logger.getLogger(UploadCacheJob.class.getName());
    
    /**
     * Built with 3,600,000 ms, the same as the 60-minute poll interval.
     */
    private static final TimedLock timedLock = new TimedLock(3600000L, UploadCacheJob.class.getSimpleName());
    private static JobDetail jobDetail = null;
    private static Trigger trigger = null;
    
    @Inject
    private CacheDao cacheDao;
    @Inject
    private CollectorAgentDao caDao;
    @Inject
    private VnnContact vnnContact;
    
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
    protected TimedLock getTimedLock() {
        return timedLock;
    }

    @Override
    protected void wipeStaticTrigger() {
        this.trigger = null;
    }
    
    @Override
    protected void childExecute(JobExecutionContext jec) throws JobExecutionException {
        String vnnIp = null;
        try {
            // A SQL failure leaves vnnIp null, so the run ends at the next check without touching
            // the cache.
            vnnIp = caDao.getCollectorAgent().getVnnIp();
        } catch (SQLException e) {
            log.debug("Couldn't get VNNIP");
            log.error("", e);
        }
        if(vnnIp == null) {
            return;
        }
        try {
            boolean vnnIsReachable = true;
            // Returning here also skips the vacuum at the end.
            if (cacheDao.isEmpty()) {
                log.debug("Cache was empty, dont try to empty the cache");
                return;
            }
            
            //Now We know there's something in the cache
            while (!cacheDao.isEmpty() && vnnIsReachable) {
                // An item is removed only on a "Done storing" reply, so an unconfirmed item stays
                // the oldest and is sent again on a later run.
                CacheDto oldestCache = cacheDao.getOldestCacheItem(); 
                // The first try sends the stored bytes as they are. A null or empty reply leads to
                // a second try with ZipUtils.zipDecompress of the same item.
                String vnnResponseString = vnnContact.sendCompressedDataToVnn(oldestCache.getCacheItem(), vnnIp);
                if(vnnResponseString == null || vnnResponseString.isEmpty()) {
			//Attempt old method
                   vnnResponseString = vnnContact.sendToVNN(ZipUtils.zipDecompress(oldestCache.getCacheItem()), vnnIp);
                }
                log.debug("vnnRespFromCacheSend: " + vnnResponseString);
                // An empty reply after both tries counts as unreachable. The loop ends with the
                // item still in the cache.
                if(vnnResponseString == null || vnnResponseString.isEmpty()) {
                    //VNN server was down, we'll try again later
                    log.debug("VNN is down, so we won't send any more");
                    vnnIsReachable = false;
                }
                else if(vnnResponseString != null && vnnResponseString.contains("Done storing")) {
                    //VNN Server confirmed it received and stored it
                    cacheDao.deleteCacheItemById(oldestCache.getId());
                    vnnIsReachable = true;
                } else {
                    //VNN answered without confirming: stop, the item is sent again on a later run
                    break;
                }
            }
            if (cacheDao.isEmpty()) {
                log.debug("Cache is empty, so we won't send any more");
            }
            // Runs after every pass that found a non-empty cache, whether the loop emptied it or
            // stopped early.
            cacheDao.vacuumDatabase();
        } catch (Exception ex) {
            // Any exception from the cache or send calls is logged and ends this run. Unsent items
            // remain for the next run.
            log.error("", ex);
        }
    }

    @Override
    protected String getStartDateConfigLookup() {
        return "FAST_START_DATE_UPLOAD_CACHE";
    }

    @Override
    protected Long getMillisecondsBetweenPolls() {
        int minutes = 60;
        // 60 * 60 * 1000 = 3,600,000 ms.
        return minutes * 60 * 1000L;
    }
    
}
