package com.syrotor.lite.measurements.app.crash;

import com.syrotor.lite.events.Reporter;

final class CrashReportCallback implements Reporter {
    private Throwable throwable;
    private Thread thread;

    CrashReportCallback(CrashHandler crashMonitor, Thread thread1, Throwable throwable1) {
        this.thread = thread1;
        this.throwable = throwable1;
    }

    @Override
    public final void report(Object crashreceiver) {
        // -1 stands for an unknown thread when no thread was captured.
        long threadId = -1;
        if (this.thread != null) {
            threadId = this.thread.getId();
        }
        ((CrashListener) crashreceiver).onCrash(threadId, this.throwable);
    }
}
