package com.elnoto.db.queue;

import com.elnoto.v2.libraries.utils.GsonUtils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

/**
 * A fast-alert queue entry: a row of the queue table, also bound by Gson from an RA's reply.
 * Priority 1 is the most urgent.
 */
@DatabaseTable(tableName = "queue")
public class QueueDto implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum AlertType {
        FAST_FIRMWARE, FAST_TRAP, FAST_SERVER
    }

    @DatabaseField(generatedId = true)
    private Integer id;
    @DatabaseField(dataType = DataType.LONG_STRING)
    private String json;
    @DatabaseField
    private AlertType type;
    @DatabaseField
    private int priority;
    @DatabaseField
    private Date queueDate;
    @DatabaseField
    private Date expireDate;
    // The sender's clock when the entry was sent
    @DatabaseField
    private Date currentDate;

    public QueueDto() {
        // empty constructor needed for sqlite
    }

    public Integer getId() {
        return id;
    }

    public String getJson() {
        return json;
    }

    /**
     * Stores the object as VNN-format JSON.
     */
    public void setJsonViaObject(Object object) {
        this.json = GsonUtils.getVnnformatGson().toJson(object);
    }

    public AlertType getType() {
        return type;
    }

    public void setType(AlertType type) {
        this.type = type;
    }

    public Date getCurrentDate() {
        return currentDate;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public Date getQueueDate() {
        return queueDate;
    }

    public void setQueueDate(Date queueDate) {
        this.queueDate = queueDate;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
