/*
 * Callback that Outbox.flush calls on every registered listener before it takes the waiting
 * events.
 */
package com.syrotor.lite.system;

public interface SendListener {
    /**
     * Called before the waiting events are handed over, so that late events can still join them.
     */
    void onGoingToSend();
}
