package com.elnoto.db.queue;

import com.elnoto.libraries.vnnjsonobjects.Events;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.j256.ormlite.dao.Dao;

import java.net.InetAddress;
import java.sql.SQLException;

/**
 * DAO for the fast-alert queue, keyed by an Integer id.
 */
public interface QueueDao extends Dao<QueueDto, Integer> {

    void addToQueue(QueueDto entry) throws SQLException;

    /**
     * Queues a fast poll of the camera behind the RA, carrying the event.
     */
    void addToFastPollQueue(Camera camera, Events event, InetAddress raAddress) throws SQLException;

    void clearExpiredFromQueue() throws SQLException;

    /**
     * The due entry (queue date not in the future) with the lowest priority number, oldest
     * first; null when there is none.
     */
    QueueDto getHighestPriorityItem() throws SQLException;

    void removeById(QueueDto entry) throws SQLException;
}
