/*
 * Names the keys under which ConfigDao stores the collector agent's settings. CAConfigService
 * reads cacheSize as megabytes and CAMERA_FAST_ALERT as seconds, with -1 meaning off;
 * DEFAULT_CONFIG_VALUES pairs cacheSize, intervalLength and CAMERA_FAST_ALERT with their defaults.
 * The string values are what the database holds, so renaming a field is harmless but changing a
 * value strands settings already saved under the old key.
 */
package com.elnoto.config;

import com.elnoto.libraries.config.ConfigKeys;

public class CaConfigKeys extends ConfigKeys
{
    public static final String cacheSize = "CacheSize";
    public static final String intervalLength = "IntervalLength";
    public static final String CAMERA_FAST_ALERT = "CameraFastAlert";

    /**
     * The database key is "LastUpdateAttemptTime", the string value, not the field name.
     */
    public static final String lastUpdateFailedTime = "LastUpdateAttemptTime";

    public static final String raUpdateUrl = "RaUpdateUrl";
    public static final String caUpdateUrl = "CaUpdateUrl";

    public static final String lastSendStartDate = "lastSendStartDate";

    /**
     * Each of these keys is stored under exactly its own field name, and each names one scheduled
     * task.
     */
    public static final String FAST_START_DATE_QUEUE_UPLOAD = "FAST_START_DATE_QUEUE_UPLOAD";
    public static final String FAST_START_DATE_RA_DISCOVERY_JOB = "FAST_START_DATE_RA_DISCOVERY_JOB";
    public static final String FAST_START_DATE_REFRESH_FAST_POLL_LISTENERS = "FAST_START_DATE_REFRESH_FAST_POLL_LISTENERS";
    public static final String FAST_START_DATE_SHARE_CONFIG_TO_RAS = "FAST_START_DATE_SHARE_CONFIG_TO_RAS";
    public static final String FAST_START_DATE_UPLOAD_CACHE = "FAST_START_DATE_UPLOAD_CACHE";
    public static final String FAST_START_DATE_RECORDER_ALIVE = "FAST_START_DATE_RECORDER_ALIVE";
    public static final String FAST_START_DATE_KEEP_ALIVE = "FAST_START_DATE_KEEP_ALIVE";
    public static final String FAST_START_DATE_CFUM_ABORT = "FAST_START_DATE_CFUM_ABORT";
    public static final String FAST_START_DATE_CFUM_START = "FAST_START_DATE_CFUM_START";
    public static final String FAST_START_DATE_CA_RESTART = "FAST_START_DATE_CA_RESTART";

    /**
     * Like the keys above, this is stored under its own field name, so changing its value strands
     * any entry already saved.
     */
    public static final String FAST_QUEUE_RECORDER_STATUS_CACHE = "FAST_QUEUE_RECORDER_STATUS_CACHE";
}
