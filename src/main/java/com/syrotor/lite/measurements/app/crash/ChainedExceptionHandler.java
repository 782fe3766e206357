/*
 * Puts the library's crash report ahead of the handler that was installed before, so the app's own
 * handling still runs afterwards. The reporter goes first, and if reportCrash throws, the previous
 * handler is not reached.
 */
package com.syrotor.lite.measurements.app.crash;

/**
 * Reports an uncaught exception, then hands it to the handler that was installed before.
 */
final class ChainedExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final CrashReporter reporter;
    private final Thread.UncaughtExceptionHandler previous;

    ChainedExceptionHandler(CrashReporter reporter, Thread.UncaughtExceptionHandler previous) {
        this.reporter = reporter;
        this.previous = previous;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        reporter.reportCrash(throwable, thread);
        // With no handler installed before, the crash is only reported.
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
