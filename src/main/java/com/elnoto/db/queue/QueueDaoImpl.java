package com.elnoto.db.queue;

import com.elnoto.config.CAConfigService;
import com.elnoto.libraries.vnnjsonobjects.CompanyName;
import com.elnoto.libraries.vnnjsonobjects.Events;
import com.elnoto.utils.CAUtils;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.net.InetAddress;
import java.security.InvalidParameterException;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

@Default
@ApplicationScoped
public class QueueDaoImpl extends BaseDaoImpl<QueueDto, Integer> implements QueueDao {

    // An entry is sent within 20 minutes of its queue date or not at all, as recorder alerts.
    private static final long ENTRY_LIFETIME_MS = 20 * 60 * 1000L;

    @Inject
    private CAUtils caUtils;

    @Inject
    private CAConfigService configService;

    public QueueDaoImpl() throws SQLException {
        super(QueueDto.class);
    }

    @Inject
    public QueueDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, QueueDto.class);
    }

    @Override
    public void addToQueue(QueueDto entry) throws SQLException {
        // The id is generated here; an id the RA gave its entry is not used.
        create(entry);
    }

    /**
     * Queues the blob to be sent after the delay; it expires ENTRY_LIFETIME_MS after that.
     */
    protected void addToQueue(int priority, Long delay, TimeUnit unit, QueueDto.AlertType type, CompanyName blob)
            throws SQLException {
        long due = System.currentTimeMillis() + unit.toMillis(delay);
        QueueDto entry = new QueueDto();
        entry.setJsonViaObject(blob);
        entry.setPriority(priority);
        entry.setType(type);
        entry.setQueueDate(new Date(due));
        entry.setExpireDate(new Date(due + ENTRY_LIFETIME_MS));
        addToQueue(entry);
    }

    /**
     * The RA (by its stored identifier) carries the camera and the event in its debug map, inside
     * a FAST_QUEUE company blob sent 20 minutes from now.
     */
    @Override
    public void addToFastPollQueue(Camera camera, Events event, InetAddress raAddress) throws SQLException {
        RecordingAgentV2 raBlob;
        try {
            raBlob = configService.getRecentRAShell(raAddress);
        } catch (InvalidParameterException e) {
            throw new SQLException("No stored RA at " + raAddress.getHostAddress(), e);
        }
        Map<String, Object> debug = new HashMap<>();
        debug.put("FAST_POLL_CAMERA", camera);
        debug.put("FIRMWARE_EVENT", event);
        raBlob.addMapToDebug(debug);

        CompanyName companyBlob = caUtils.generateAndPopulateCompanyName();
        companyBlob.site.addRecordingAgentV2Dot1(raBlob);
        companyBlob.Command = "FAST_QUEUE";
        addToQueue(1, 20L, TimeUnit.MINUTES, QueueDto.AlertType.FAST_FIRMWARE, companyBlob);
    }

    @Override
    public void clearExpiredFromQueue() throws SQLException {
        DeleteBuilder<QueueDto, Integer> deleteBuilder = deleteBuilder();
        deleteBuilder.where().lt("expireDate", new Date());
        deleteBuilder.delete();
    }

    @Override
    public QueueDto getHighestPriorityItem() throws SQLException {
        return queryBuilder().orderBy("priority", true).orderBy("queueDate", true)
                .where().le("queueDate", new Date())
                .queryForFirst();
    }

    @Override
    public void removeById(QueueDto entry) throws SQLException {
        deleteById(entry.getId());
    }
}
