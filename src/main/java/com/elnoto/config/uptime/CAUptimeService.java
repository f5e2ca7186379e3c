package com.elnoto.config.uptime;

public abstract class CAUptimeService
{
    /**
     * @return the number of seconds since CA process started
     */
    public abstract Long getUptime();
}
