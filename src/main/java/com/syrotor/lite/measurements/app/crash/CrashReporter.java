/*
 * Called by ChainedExceptionHandler before it hands the crash on to the previous handler.
 */
package com.syrotor.lite.measurements.app.crash;

public interface CrashReporter {
    void reportCrash(Throwable throwable, Thread thread);
}
