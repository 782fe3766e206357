/*
 * Receives Java crashes as the id of the crashing thread and its uncaught Throwable.
 */
package com.syrotor.lite.measurements.app.crash;

public interface CrashListener {
    /**
     * @param threadId the id of the thread that crashed, or -1 when it is not known
     */
    void onCrash(long threadId, Throwable throwable);
}
