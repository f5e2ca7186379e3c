/*
 * Queues a firmware event reported by a recording agent as a delayed fast-poll entry, by wrapping
 * the agent blob in a freshly populated company blob. As a CDI alternative, it replaces the
 * default queue DAO only where it is enabled. Queue failures are logged and are not passed to the
 * caller.
 */
package com.elnoto.db.queue;

import com.j256.ormlite.support.ConnectionSource;
import com.elnoto.libraries.vnnjsonobjects.CompanyName;
import com.elnoto.utils.CAUtils;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;

import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Alternative;
import javax.inject.Inject;

import org.apache.log4j.Logger;

@Alternative
@ApplicationScoped
public class CAQueueDaoImpl extends QueueDaoImpl {

    /**
     * The logger and helper are field-injected, so neither is set while a constructor runs.
     */
    @Inject
    private Logger log;

    @Inject
    private CAUtils caUtils;

    public CAQueueDaoImpl() throws SQLException {
        super();
    }

    @Inject
    public CAQueueDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource);
    }

    protected void addFirmwareEventToQueue(RecordingAgentV2 raBlob) {
        log.info("Adding firmware event from the CA, need to uplevel raBlob to a companyBlob");
        CompanyName companyBlob = caUtils.generateAndPopulateCompanyName();
        // The agent blob must sit inside the company blob's site before it can be queued.
        companyBlob.site.addRecordingAgentV2Dot1(raBlob);
        companyBlob.Command = "FAST_QUEUE";
        try {
            // queue the fast firmware poll with a 20 minute delay
            addToQueue(1, 20L, TimeUnit.MINUTES, QueueDto.AlertType.FAST_FIRMWARE, companyBlob);
        } catch (SQLException ex) {
            log.error("Exception adding Firmware Event to Fast Poll Queue", ex);
        }
    }

}
