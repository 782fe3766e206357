/*
 * Gives each thread its own PostSyncNotification, made on the first get, so firing a post
 * notification allocates nothing after that.
 */
package com.syrotor.lite.measurements.app.messages;

/**
 * One reusable PostSyncNotification for each thread.
 */
final class PostSyncLocal extends ThreadLocal {
    PostSyncLocal(MessagesSource source) {
    }

    @Override
    protected final Object initialValue() {
        return new PostSyncNotification();
    }
}
