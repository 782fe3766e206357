/*
 * Delivers a crash to a listener: report casts it to CrashListener and passes the crashing
 * thread's id, or -1 when no thread was given, with the throwable.
 */
package com.syrotor.lite.measurements.app.crash;

import com.syrotor.lite.events.Reporter;

final class CrashReportCallback implements Reporter {
    private Throwable throwable;
    private Thread thread;

    CrashReportCallback(Thread thread, Throwable throwable) {
        this.thread = thread;
        this.throwable = throwable;
    }

    @Override
    public final void report(Object listener) {
        long threadId = -1;
        if (this.thread != null) {
            threadId = this.thread.getId();
        }
        ((CrashListener) listener).onCrash(threadId, this.throwable);
    }
}
