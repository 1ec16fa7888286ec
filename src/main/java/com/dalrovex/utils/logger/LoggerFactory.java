/*
 * Static entry point: creates loggers through a replaceable factory that starts as the Android
 * one, and stores the global minimum level that each Logger reads on every call.
 */
package com.dalrovex.utils.logger;

import com.dalrovex.utils.logger.android.AndroidLoggerFactory;

public class LoggerFactory {
    private static LoggerFactoryInterface loggerFactoryInterface = new AndroidLoggerFactory();
    /**
     * 0 lets every level through; 5 or more silences all of them, errors included.
     */
    private static int minLogLevel = 0;
    public static Logger getLogger( Class<?> clazz ) {
        return getLogger(clazz.getSimpleName());
    }

    public static Logger getLogger( String name ) {
        return loggerFactoryInterface.getLogger(name);
    }

    /**
     * Only loggers obtained afterwards come from the new factory; ones already handed out keep
     * their class.
     */
    public static void setLoggerFactoryInterface( LoggerFactoryInterface loggerFactoryInterface ) {
        LoggerFactory.loggerFactoryInterface = loggerFactoryInterface;
    }

    public static int getMinLogLevel() {
        return minLogLevel;
    }

    public static void setMinLogLevel(int minLogLevel) {
        LoggerFactory.minLogLevel = minLogLevel;
    }

}
