/*
 * Routes each hooked MessageQueue.next() call to one static listener; setListener must run first,
 * as fakeNext with no listener throws NullPointerException. The volatile field makes a new
 * listener visible to the main thread at once.
 */
package com.syrotor.lite.measurements.app.messages;

import android.os.Message;

/**
 * Holds the method that the HookEngine puts in place of MessageQueue.next().
 */
public final class MessageInterceptor {
    private static volatile NextMessageListener listener;

    static void setListener(NextMessageListener nextMessageListener) {
        listener = nextMessageListener;
    }

    /**
     * @param queue the MessageQueue whose next() was called
     */
    public static Message fakeNext(Object queue) {
        return listener.nextMessage(queue);
    }
}
