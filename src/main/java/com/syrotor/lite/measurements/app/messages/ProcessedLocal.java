/*
 * One ProcessedNotification per thread, built on the first get and reused for every processed
 * message fired from that thread.
 */
package com.syrotor.lite.measurements.app.messages;

/**
 * One reusable ProcessedNotification for each thread.
 */
final class ProcessedLocal extends ThreadLocal {
    ProcessedLocal(MessagesSource source) {
    }

    @Override
    protected final Object initialValue() {
        return new ProcessedNotification();
    }
}
