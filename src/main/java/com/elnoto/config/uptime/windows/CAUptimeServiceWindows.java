/*
 * Reports how many whole seconds the current JVM process has been running on Windows, as the
 * implementation injected where the @Windows qualifier applies. getUptime takes its process id
 * from Kernel32, runs wmic to print that process's creation date, keeps only the line holding the
 * id, parses its leading digits with convertTimestamp and subtracts the result from the clock. Any
 * exception is logged and the result is null.
 */
package com.elnoto.config.uptime.windows;

import com.sun.jna.platform.win32.Kernel32;
import com.elnoto.config.uptime.CAUptimeService;
import com.elnoto.libraries.utils.Executor;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.apache.log4j.Logger;

@Windows
@Default
@ApplicationScoped
public class CAUptimeServiceWindows extends CAUptimeService
{
    private static Logger log = CustomLoggerAwareLogger.getLogger(CAUptimeServiceWindows.class);

    @Override
    public Long getUptime()
    {
        Long caSecondsAlive = null;

        try
        {
            int myTomcatPid = Kernel32.INSTANCE.GetCurrentProcessId();

            // Get the creation time of the tomcat process
            String wmicOutput = Executor.ThreadedTimeoutExec("wmic process where processid=" + myTomcatPid + " get creationDate, processid | findstr " + myTomcatPid, 5000);
            
            // findstr keeps the data row and drops the column header; a null from a failed parse
            // makes the subtraction below throw into the catch.
            Date creatDate = convertTimestamp(wmicOutput);
            Date date = new Date();
            caSecondsAlive = date.getTime()/1000 - creatDate.getTime()/1000;
        }
        catch (Exception e)
        {
            log.error("", e);
        }

        return caSecondsAlive;
    }

    private static Date convertTimestamp(String timeStamp)
    {
        // parse reads from the start of the text and need not consume all of it, so only the first
        // fourteen digits, year through second, are used and whatever follows them, such as the
        // process id, is ignored.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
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
