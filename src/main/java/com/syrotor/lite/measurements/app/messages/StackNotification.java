/*
 * Holds one sampling flag and passes it to a listener's stackNotification call when reported.
 */
package com.syrotor.lite.measurements.app.messages;

import com.syrotor.lite.events.Reporter;

final class StackNotification implements Reporter {
    private final boolean sampling;

    StackNotification(MessagesSource source, boolean sampling) {
        this.sampling = sampling;
    }

    /**
     * A sink that is not a MessagesListener makes this cast throw ClassCastException.
     */
    @Override
    public final void report(Object sink) {
        ((MessagesListener) sink).stackNotification(sampling);
    }
}
