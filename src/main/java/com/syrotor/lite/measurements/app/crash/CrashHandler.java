/*
 * Installs itself as the process-wide uncaught-exception handler at construction, wrapping
 * whatever default handler was set before, and fires each reported crash as a CrashReportCallback.
 * Failures while firing go to reportError instead of propagating.
 */
package com.syrotor.lite.measurements.app.crash;

import com.syrotor.lite.base.EventSource;
import com.syrotor.lite.system.SystemContext;

public final class CrashHandler extends EventSource implements CrashReporter {

    private final SystemContext system;

    public CrashHandler(SystemContext system) {
        this.system = system;

        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new ChainedExceptionHandler(this, handler));
    }

    @Override
    public final void reportCrash(Throwable throwable, Thread thread){
        try {
            fire(new CrashReportCallback(thread, throwable));
        } catch (Throwable t){
            system.reportError("reportCrash threw an exception", t);
        }
    }
}
