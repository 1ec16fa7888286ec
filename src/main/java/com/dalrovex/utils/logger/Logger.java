/*
 * Abstract base for named loggers at five levels. Every public method first compares its level
 * against the global minimum held by LoggerFactory. If it was given arguments, it then fills the
 * format string through MessageFormatter and hands the text to logMessage. logMessage prefixes the
 * logger's name and the caller's file and line, taken from the current stack, and passes the
 * result to the subclass's printLogMessage. Any exception on that path is caught and echoed to
 * standard output, so a logging call does not throw to its caller.
 */
package com.dalrovex.utils.logger;

import com.dalrovex.utils.logger.helpers.MessageFormatter;

import java.util.Locale;

public abstract class Logger {
    protected static final String TAG_DEBUG = "DEBUG";
    protected static final String TAG_ERROR = "ERROR";
    protected static final String TAG_INFO = "INFO";
    protected static final String TAG_VERBOSE = "VERBOSE";
    protected static final String TAG_WARN = "WARN";
    /**
     * Set once by the constructor and placed at the start of every formatted line.
     */
    private String name;
    public Logger ( String name ) {
        this.name = name;

    }

    /**
     * Levels map to thresholds: verbose 0, debug 1, info 2, warn 3, error 4. A call is dropped
     * when the minimum exceeds its threshold. With a minimum of 2, verbose and debug return here
     * while info, warn and error still log.
     */
    public void verbose( String formatStr ) {
        if (LoggerFactory.getMinLogLevel() > 0) {
            return;
        }

        // The try covers both logMessage and the subclass's printLogMessage, so an exception
        // thrown while writing output is also caught.
        try {
            logMessage(TAG_VERBOSE, formatStr);
        }
        catch(Exception e) {
            logInternalError(formatStr, e);
        }
    }

    /**
     * The single-argument overloads pass the string unchanged, so any placeholder markers in it
     * print literally; this overload substitutes args first.
     */
    public void verbose( String formatStr, Object... args ) {
        if (LoggerFactory.getMinLogLevel() > 0) {
            return;
        }

        try {
            logMessage(TAG_VERBOSE, MessageFormatter.arrayFormat(formatStr, args).getMessage());
        }
        catch(Exception e) {
            logInternalError(formatStr, e);
        }
    }

    public void debug( String formatStr ) {
        if (LoggerFactory.getMinLogLevel() > 1) {
            return;
        }

        try {
            logMessage(TAG_DEBUG, formatStr);
        }
        catch(Exception e) {
            logInternalError(formatStr, e);
        }
    }

    public void debug( String formatStr, Object... args ) {
        if (LoggerFactory.getMinLogLevel() > 1) {
            return;
        }

        try {
            logMessage(TAG_DEBUG, MessageFormatter.arrayFormat(formatStr, args).getMessage());
        }
        catch(Exception e) {
            logInternalError(formatStr, e);
        }
    }

    public void info( String formatStr ) {
        if (LoggerFactory.getMinLogLevel() > 2) {
            return;
        }

        try {
            logMessage(TAG_INFO, formatStr);
        }
        catch(Exception e) {
            logInternalError(formatStr, e);
        }
    }

    public void info( String formatStr, Object... args ) {
        if (LoggerFactory.getMinLogLevel() > 2) {
            return;
        }

        try {
            logMessage(TAG_INFO, MessageFormatter.arrayFormat(formatStr, args).getMessage());
        }
        catch(Exception e) {
            logInternalError(formatStr, e);
        }
    }

    public void warn( String formatStr ) {
        if (LoggerFactory.getMinLogLevel() > 3) {
            return;
        }

        try {
            logMessage(TAG_WARN, formatStr);
        }
        catch(Exception e) {
            logInternalError(formatStr, e);
        }
    }

    public void warn( String formatStr, Object... args ) {
        if (LoggerFactory.getMinLogLevel() > 3) {
            return;
        }

        try {
            logMessage(TAG_WARN, MessageFormatter.arrayFormat(formatStr, args).getMessage());
        }
        catch(Exception e) {
            logInternalError(formatStr, e);
        }
    }

    public void error( String formatStr ) {
        if (LoggerFactory.getMinLogLevel() > 4) {
            return;
        }

        try {
            logMessage(TAG_ERROR, formatStr);
        }
        catch(Exception e) {
            logInternalError(formatStr, e);
        }
    }

    public void error( String formatStr, Object... args ) {
        if (LoggerFactory.getMinLogLevel() > 4) {
            return;
        }

        try {
            logMessage(TAG_ERROR, MessageFormatter.arrayFormat(formatStr, args).getMessage());
        }
        catch(Exception e) {
            logInternalError(formatStr, e);
        }
    }

    /**
     * Reports a failure of the logging path itself. It prints the raw format string rather than
     * the formatted text, which is still available when formatting is what failed.
     */
    private static void logInternalError( String formatStr, Exception e ) {
        if (System.out == null) {
            return;
        }

        System.out.println("Logger error: " + e.getLocalizedMessage());
        if (formatStr != null) {
            System.out.println("[ERROR] - " + formatStr);
        }
    }

    private void logMessage(String prefix, String arg) {
        // Index 5 is fixed, so it selects the caller's frame only for the current call depth of
        // public level method then logMessage. Inserting or removing a wrapper call shifts which
        // file and line are reported. A shorter stack would throw, and the caller's catch turns
        // that into an internal-error print.
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        StackTraceElement stackTraceElement = stackTraceElements[5];

        String caller_info;
        // Frames without source-file information get only the name and message, e.g. "Net - up";
        // otherwise the line reads "Net(Main.java:40) - up".
        if (stackTraceElement.getFileName() != null) {
            caller_info = String.format(Locale.ENGLISH, "%s(%s:%d) - %s", name, stackTraceElement.getFileName(), stackTraceElement.getLineNumber(), arg);
        } else {
            caller_info = String.format(Locale.ENGLISH, "%s - %s", name, arg);
        }

        printLogMessage(prefix, caller_info);
    }

    /**
     * Called once per logged message with the level tag and the formatted line; the subclass
     * decides where the text goes.
     */
    public abstract void printLogMessage( String prefix, String caller_info );
}
