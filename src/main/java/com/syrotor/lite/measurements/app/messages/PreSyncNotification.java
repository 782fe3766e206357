/*
 * Hands the message and its epoch-millisecond time to preMessageSync; the reused instance keeps
 * the values of the last set call, so it must be set before every fire.
 */
package com.syrotor.lite.measurements.app.messages;

import android.os.Message;

import com.syrotor.lite.events.Reporter;

final class PreSyncNotification implements Reporter {
    private Message message;
    private long time;

    void set(Message message, long time) {
        this.message = message;
        this.time = time;
    }

    @Override
    public final void report(Object sink) {
        ((MessagesListener) sink).preMessageSync(message, time);
    }
}
