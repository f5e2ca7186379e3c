/*
 * Reports how many whole seconds the current JVM process has been running on Linux, as the
 * implementation injected where the @Linux qualifier applies. getUptime reads its own process id
 * from libc, asks ps for that process's start time, strips the header and parses the rest with
 * convertTimestamp, then subtracts it from the clock. Any exception on that path is logged and the
 * result is null.
 */
package com.elnoto.config.uptime.linux;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.elnoto.config.uptime.CAUptimeService;
import com.elnoto.libraries.utils.Executor;
import com.elnoto.platform.os.linux.Linux;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.apache.log4j.Logger;

@Linux
@Default
@ApplicationScoped
public class CAUptimeServiceLinux extends CAUptimeService
{
    private static Logger log = CustomLoggerAwareLogger.getLogger(CAUptimeServiceLinux.class);

    /**
     * Minimal JNA mapping of the C library; the library is loaded when INSTANCE is first touched,
     * on the first getUptime call.
     */
    private interface CLibrary extends Library
    {
        CLibrary INSTANCE = Native.loadLibrary("c", CLibrary.class);
        int getpid();
    }

    @Override
    public Long getUptime()
    {
        Long caSecondsAlive = null;

        try
        {
            int myTomcatPid = CLibrary.INSTANCE.getpid();

            // Get the creation time of the tomcat process
            String psOutput = Executor.ThreadedTimeoutExec("ps -p " + myTomcatPid + " -o lstart", 5000).replace("STARTED", "").trim();

            // A failed parse gives null here, so the dereference below throws and the catch turns
            // it into a null uptime.
            Date creatDate = convertTimestamp(psOutput);
            Date date = new Date();

            // Both instants are cut to whole seconds before subtracting: a start at 10,900 ms and
            // a clock of 12,100 ms give 12 - 10 = 2.
            caSecondsAlive = date.getTime()/1000 - creatDate.getTime()/1000;
        }
        catch (Exception e)
        {
            log.error("", e);
        };

        return caSecondsAlive;
    }

    private static Date convertTimestamp(String timeStamp)
    {
        // The pattern follows the lstart layout of weekday, month, day, time and year; the default
        // locale supplies the day and month names.
        DateFormat dateFormat = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy");
        Date date = null;
        try
        {
            date = dateFormat.parse(timeStamp);
        } catch (ParseException e)
        {
            // ignore
        }
        return date;
    }

}
