/*
 * Runs forever on its own thread, sleeping stackSampleDelay ms between passes and writing into the
 * source's fields. Each sample is appended to stackSamples, stored as the latest stackTrace and
 * flagged with stackTraceFlag. stackTracePending is true only while getStackTrace runs, so a
 * reader can see that a sample was in progress. An interrupt ends the thread.
 */
package com.syrotor.lite.measurements.app.messages;

/**
 * Samples the main thread's stack every stackSampleDelay ms while polling is on and a message is
 * being timed.
 */
final class StackSampler implements Runnable {
    private final MessagesSource source;

    StackSampler(MessagesSource source) {
        this.source = source;
    }

    @Override
    public final void run() {
        while (true) {
            try {
                Thread.sleep(source.stackSampleDelay);
            } catch (InterruptedException e) {
                return;
            }
            if (source.stackPollingEnabled && source.currentMessage != null) {
                source.stackTracePending = true;
                StackTraceElement[] trace = source.mainThread.getStackTrace();
                source.stackSamples.add(trace);
                source.stackTrace = trace;
                source.stackTraceFlag = true;
                source.stackTracePending = false;
            }
        }
    }
}
