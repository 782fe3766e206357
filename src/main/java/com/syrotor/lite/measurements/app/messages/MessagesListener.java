package com.syrotor.lite.measurements.app.messages;

import android.os.Message;

/**
 * Registered on MessagesSource. The pre and post calls come on the main thread, the others on the
 * source's handler thread.
 */
public interface MessagesListener {
    /**
     * The main thread is about to dispatch the message; time is in epoch milliseconds.
     */
    void preMessageSync(Message message, long time);

    /**
     * The main thread finished the message and asks for the next one.
     */
    void postMessageSync(Message message);

    /**
     * The message's timing is complete; the object is reused after this call.
     */
    void processedMessage(ProcessedMessage message);

    /**
     * A message is tracked and may be sampled (true), or tracking was dropped for lack of room
     * (false).
     */
    void stackNotification(boolean sampling);
}
