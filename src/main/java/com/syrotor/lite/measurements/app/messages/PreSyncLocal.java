/*
 * Made lazily on each thread's first get and then reused, so every pre notification on that thread
 * shares one object.
 */
package com.syrotor.lite.measurements.app.messages;

/**
 * One reusable PreSyncNotification for each thread.
 */
final class PreSyncLocal extends ThreadLocal {
    PreSyncLocal(MessagesSource source) {
    }

    @Override
    protected final Object initialValue() {
        return new PreSyncNotification();
    }
}
