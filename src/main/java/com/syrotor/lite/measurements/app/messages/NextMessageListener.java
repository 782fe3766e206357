/*
 * MessageInterceptor.fakeNext returns whatever this gives back, so it stands for the queue's next
 * message.
 */
package com.syrotor.lite.measurements.app.messages;

import android.os.Message;

public interface NextMessageListener {
    /**
     * Called in place of MessageQueue.next() on the given queue.
     */
    Message nextMessage(Object queue);
}
