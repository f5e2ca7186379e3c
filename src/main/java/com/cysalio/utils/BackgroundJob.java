/*
 * Base for a job run on its own thread that records progress for a status page: run sets status
 * and progress, logs through logError and ends with setFinished. Messages collect as
 * JobStatusMessage entries with error and warning counts, and returnMessages renders them as
 * strings, optionally filtered by level. sessionIntern stores the job in an HTTP session so it can
 * be shown.
 */
package com.cysalio.utils;

import java.util.Date;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class BackgroundJob implements Runnable {

    private static Logger log = Logger.getLogger(BackgroundJob.class.getName());
    public static final int INFO = 0;
    public static final int WARNING = 1;
    public static final int ERROR = 9;
    /**
     * Shared counter: each new job takes the current value for its window name and number and then
     * advances it, so the first job gets 0.
     */
    public static int instance_number = 0;
    public static boolean spawned = false;
    public Thread bgthread = null;
    private boolean finished = false;
    private String status = null;
    protected Vector<JobStatusMessage> logs;
    public int progress = 0;
    public Date start_time = null;
    public String title = null;
    public String description = null;
    public String windowname = null;
    public int num_errors = 0;
    public int num_warnings = 0;
    public Date end_time = null;
    /**
     * Field initialisers run before the constructor body increments the counter, so this matches
     * the number in windowname.
     */
    private final int number = instance_number;

    public BackgroundJob(String module) {
        super();
        start_time = new Date();
        logs = new Vector<>();
        windowname = "Status Window " + instance_number;
        instance_number++;
    }

    /**
     * Only the first call sets end_time; later calls return unchanged.
     */
    public synchronized void setFinished() {
        if (finished) {
            return;
        }
        finished = true;
        end_time = new Date();
    }

    public synchronized boolean isFinished() {
        return finished;
    }

    public synchronized void setStatus(String string) {
        status = string;
    }

    public synchronized void setDescription(String key) {
        description = key;
    }

    public synchronized String getStatus() {
        return status;
    }

    public void logError(Exception e) {
        reallyLogError(ERROR, e.getMessage(), null, false);
    }

    public void logError(int level, String key, String args[]) {
        reallyLogError(level, key, args, true);
    }

    public void logError(int level, String key) {
        reallyLogError(level, key, null, true);
    }

    /**
     * Level -1 entries show only in returnMessages(-1), because a filter of -1 means every level
     * rather than matching -1.
     */
    protected void logIt(String s) {
        if (logs == null) {
            logs = new Vector<JobStatusMessage>();
        }
        logs.addElement(new JobStatusMessage(s));
    }

    /**
     * Counts ERROR and WARNING entries; INFO and other levels just add a message. With decode set
     * and args given, the text is the key, a colon and the args joined by commas: key "error.x"
     * with {"a","b"} gives "error.x: a,b". Otherwise the text is the key alone.
     */
    private synchronized void reallyLogError(int level, String key, String[] args, boolean decode) {

        JobStatusMessage s = new JobStatusMessage();
        s.level = level;
        s.when = new Date();
        if (level == ERROR) {
            num_errors++;
        } else if (level == WARNING) {
            num_warnings++;
        }

        if (decode) {
            s.value = key;
            if (args != null) {
                s.value += ": ";
                for (int i = 0; i < args.length; i++) {
                    s.value += args[i];
                    if (i < args.length - 1) {
                        s.value += ",";
                    }
                }
            }
        } else {
            s.value = key;
        }
        logs.addElement(s);
    }

    public Vector<String> returnMessages() {
        return returnMessages(-1);
    }

    /**
     * Returns null, not an empty vector, when there are no messages or none match; -1 matches
     * every level. Each entry is rendered by JobStatusMessage.toString.
     */
    public synchronized Vector<String> returnMessages(int level) {
        Vector<String> retval = null;

        int size = logs.size();
        if (size < 1) {
            return null;
        }

        for (int i = 0; i < size; i++) {
            JobStatusMessage j = logs.elementAt(i);
            if (level == -1 || j.level == level) {
                if (retval == null) {
                    retval = new Vector<String>();
                }
                String s = j.toString();
                retval.addElement(s);
            }
        }

        return retval;
    }

    /**
     * Uses the window number this job took at construction, so sessionIntern and sessionRemove
     * use the same attribute name whatever jobs were constructed in between.
     */
    public String getName() {
        return "backgroundjob" + number;
    }

    /**
     * Also stores the job under "backgroundjob.showstatus", replacing any job there, and clears
     * the static spawned flag; the returned name is the per-job attribute.
     */
    public String sessionIntern(HttpSession session) {
        String name = this.getName();
        session.setAttribute(name, this);
        spawned = false;
        session.setAttribute("backgroundjob.showstatus", this);
        return (name);
    }

    /**
     * Leaves the showstatus attribute in place.
     */
    public void sessionRemove(HttpSession session) {
        session.removeAttribute(getName());
    }

    @Override
    public void run() {
        // YOU either extend this method or don't use the background thread __AT_ALL__

        /*
         * Example. This is supposed to always fail one way or the other..
         */
        String[] s = new String[1];
        log.debug("In thread: You should never be here.");
        log.debug("Title=" + title);
        log.debug("Description=" + description);
        log.debug("Windowname=" + windowname);
        s[0] = "/dev/jukebox";
        this.logError(BackgroundJob.INFO, "text.controller");
        this.logError(BackgroundJob.WARNING, "error.juketab_io", s);
        this.logError(BackgroundJob.ERROR, "error.init_error", s);
        this.status = "Job Is Finished";
        this.progress = 100;
        this.setFinished();
    }
}
