/*
 * One timestamped job log entry holding a level and a text, rendered as a single colon-separated
 * line for status display.
 */
package com.cysalio.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

class JobStatusMessage {

    private static Logger log = Logger.getLogger(JobStatusMessage.class.getName());

    public int level;
    /**
     * Defaults to creation time; reallyLogError sets it again.
     */
    public Date when = new Date();
    public String value;

    public JobStatusMessage() {
    }

    /**
     * Level -1 marks an unlevelled entry, which returnMessages includes only when unfiltered.
     */
    public JobStatusMessage(String s) {
        level = -1;
        value = s;
    }

    public JobStatusMessage(int i, String s) {
        level = i;
        value = s;
    }

    @Override
    public String toString() {
        // Renders "MM/dd/yyyy:HH:mm:ss:level:value". HH is the 24-hour clock, so 2 AM and 2 PM
        // print as 02 and 14.
        SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy:HH:mm:ss");
        String time = df.format(when);
        String retval = time + ":" + level + ":" + value;
        return (retval);
    }
}
