// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.libraries.communicaton;

/** Site-wide settings the CA pushes to every RA (SEND_SITE_CONFIG). */
public class SiteConfigOptions {
    private Long cameraFastPollSecondsInterval;
    private String customAgentParams;
    private String triggeredEvents;

    public void setCameraFastPollSecondsInterval(Long cameraFastPollSecondsInterval) {
        this.cameraFastPollSecondsInterval = cameraFastPollSecondsInterval;
    }

    public void setCustomAgentParams(String customAgentParams) {
        this.customAgentParams = customAgentParams;
    }

    /** The triggered events map as JSON text. */
    public void setTriggeredEvents(String triggeredEvents) {
        this.triggeredEvents = triggeredEvents;
    }
}
