/*
 * Lets EventSource.fire stay type-free: each Reporter casts the sink to its own listener type and
 * calls it.
 */
package com.syrotor.lite.events;

/**
 * Something fired by an EventSource; it hands itself, or what it carries, to one sink.
 */
public interface Reporter {
    void report(Object sink);
}
