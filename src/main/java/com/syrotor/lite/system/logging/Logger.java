/*
 * Thin wrapper over android.util.Log. A level's ordinal is added to Log.DEBUG, so Debug logs at
 * DEBUG, Functionality at INFO and Basic at WARN.
 */
package com.syrotor.lite.system.logging;

import android.util.Log;

public final class Logger {
    public void log(String tag, LogLevel level, String message) {
        Log.println(Log.DEBUG + level.ordinal(), tag, message);
    }

    public void log(String tag, LogLevel level, String message, Throwable t) {
        // The stack trace goes into the same message, after a newline, instead of being passed as
        // a separate argument.
        log(tag, level, message + '\n' + Log.getStackTraceString(t));
    }

    public void logEvent(String tag, LogLevel level, String message) {
        log(tag, level, message);
    }

    public void logWarning(String tag, LogLevel level, String message) {
        // The level is ignored here; this method always logs at WARN.
        Log.w(tag, message);
    }
}
