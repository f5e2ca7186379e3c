// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.libraries.vnnjsonobjects;

/** An event record for the VNN / CFUM. */
public class Events {
    private String eventName;
    private String source;
    private String code;
    private String level;
    private String jobId;
    private String description;
    private long timestamp = System.currentTimeMillis();

    public Events() {
    }

    public Events(String eventName, String source, String code, String level, String jobId) {
        this.eventName = eventName;
        this.source = source;
        this.code = code;
        this.level = level;
        this.jobId = jobId;
    }

    /** Makes this the firmware event of the CFUM event type for the job. */
    public Events asFirmwareEvents(CFUMEvents event, String jobId, String description) {
        this.eventName = event.name();
        this.source = "firmware";
        this.jobId = jobId;
        this.description = description;
        return this;
    }
}
