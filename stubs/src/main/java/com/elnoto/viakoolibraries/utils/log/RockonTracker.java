// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.viakoolibraries.utils.log;

import com.elnoto.libraries.vnnjsonobjects.Events;
import com.elnoto.v2.libraries.utils.GsonUtils;

import org.apache.log4j.Logger;

/**
 * Event tracker: records each event as JSON in the log.
 */
public class RockonTracker {

    private static final Logger log = Logger.getLogger(RockonTracker.class);

    public static void addEvent(Events event) {
        log.warn("Event: " + GsonUtils.getBasicGson().toJson(event));
    }
}
