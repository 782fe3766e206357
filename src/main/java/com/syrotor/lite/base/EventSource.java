/*
 * Fans each fired Reporter out to every registered sink, in registration order; the copy-on-write
 * list lets sinks be added while a fire is iterating, and that fire goes on with the old list.
 */
package com.syrotor.lite.base;

import com.syrotor.lite.events.Reporter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the sinks (listeners) registered on a source and hands each fired report to all of them.
 */
public class EventSource {
    /**
     * Holds any Object; a sink of the wrong type fails only when a Reporter casts it, and that
     * exception ends the loop in fire for the sinks after it.
     */
    protected final List mEventSinks = new CopyOnWriteArrayList();

    public void register(Object sink) {
        mEventSinks.add(sink);
    }

    protected void fire(Reporter reporter) {
        for (Object sink : mEventSinks) {
            reporter.report(sink);
        }
    }
}
