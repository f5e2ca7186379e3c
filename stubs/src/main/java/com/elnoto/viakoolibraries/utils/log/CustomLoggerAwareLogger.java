// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.viakoolibraries.utils.log;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerFactory;

/**
 * log4j Logger subclass handed out by name, like Logger.getLogger.
 */
public class CustomLoggerAwareLogger extends Logger {

    private static final LoggerFactory FACTORY = new LoggerFactory() {
        @Override
        public Logger makeNewLoggerInstance(String name) {
            return new CustomLoggerAwareLogger(name);
        }
    };

    protected CustomLoggerAwareLogger(String name) {
        super(name);
    }

    public static CustomLoggerAwareLogger getLogger(Class clazz) {
        return getLogger(clazz.getName());
    }

    public static CustomLoggerAwareLogger getLogger(String name) {
        Logger logger = LogManager.getLoggerRepository().getLogger(name, FACTORY);
        if (logger instanceof CustomLoggerAwareLogger) {
            return (CustomLoggerAwareLogger) logger;
        }
        // A plain Logger of that name was made first: log through it as our parent, so its level
        // and appenders (and those above it) apply.
        CustomLoggerAwareLogger custom = new CustomLoggerAwareLogger(name);
        custom.parent = logger;
        custom.repository = logger.getLoggerRepository();
        return custom;
    }
}
