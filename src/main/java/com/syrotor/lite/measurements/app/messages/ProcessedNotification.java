/*
 * Passes the ProcessedMessage last set on it to processedMessage; one instance per thread is
 * reused, so the message must be set just before each fire.
 */
package com.syrotor.lite.measurements.app.messages;

import com.syrotor.lite.events.Reporter;

final class ProcessedNotification implements Reporter {
    private ProcessedMessage message;

    void setMessage(ProcessedMessage message) {
        this.message = message;
    }

    @Override
    public final void report(Object sink) {
        ((MessagesListener) sink).processedMessage(message);
    }
}
