/*
 * Job that reads the VNN address from the collector agent at construction and, when run, only
 * records its start time and marks itself finished.
 */
package com.cysalio.utils;

import com.elnoto.db.collectoragent.CollectorAgentDao;
import com.elnoto.db.collectoragent.CollectorAgentDto;
import com.elnoto.platform.BeanHolder;

import org.apache.log4j.Logger;

@Deprecated
public class SendRaThread extends BackgroundJob {


    private static Logger log = Logger.getLogger(SendRaThread.class.getName());
    public long startTime;
    public String succeed;
    public String vnnIP;
    public double vnnTransferTime;

    public SendRaThread() {
        super("sendra");
        try {
            CollectorAgentDao dao = BeanHolder.getBean(CollectorAgentDao.class);
            CollectorAgentDto dto = dao.getCollectorAgent();
            // If the agent cannot be read, vnnIP stays null and construction still succeeds.
            vnnIP = dto.getVnnIp();
        } catch (Exception ex) {
        }
    }

    @Override
    public void run() {
        
        // Sets the shared static flag that sessionIntern clears.
        spawned = true;
        succeed = "";
        startTime = System.currentTimeMillis();
        setFinished();
    }
}
