/*
 * Carries the last message set on it to postMessageSync; since one instance is reused per thread,
 * setMessage must come right before each fire.
 */
package com.syrotor.lite.measurements.app.messages;

import android.os.Message;

import com.syrotor.lite.events.Reporter;

final class PostSyncNotification implements Reporter {
    private Message message;

    void setMessage(Message message) {
        this.message = message;
    }

    @Override
    public final void report(Object sink) {
        ((MessagesListener) sink).postMessageSync(message);
    }
}
