/*
 * Collects events sent from any thread and hands them out as one batch on flush. Before taking the
 * batch, flush calls each send listener so that it can send late events first.
 */
package com.syrotor.lite.system;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sent events wait here until the app flushes them.
 */
public final class Outbox {
    private final List sendListeners = new CopyOnWriteArrayList();
    private final List waiting = new ArrayList();

    public void register(SendListener listener) {
        sendListeners.add(listener);
    }

    public synchronized void send(Object event) {
        waiting.add(event);
    }

    /**
     * Tells each SendListener first, then hands over and clears the waiting events.
     */
    public List flush() {
        // The listeners run before the copy below, so any event they send is included in this same
        // batch.
        for (Object listener : sendListeners) {
            ((SendListener) listener).onGoingToSend();
        }
        synchronized (this) {
            // The copy and the clear happen under one lock, so no send() can fall between them and
            // each event is returned by exactly one flush.
            List events = new ArrayList(waiting);
            waiting.clear();
            return events;
        }
    }
}
