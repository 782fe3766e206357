package com.syrotor.lite.events;

/**
 * Marks a source whose events are produced from intercepted system calls.
 */
public interface EventProducer {
}
