/*
 * Tells QueueHandler whether an entry starts timing a message or ends it.
 */
package com.syrotor.lite.measurements.app.messages;

/**
 * NEXT: the main thread took a message; DONE: it finished the message and asks for the next one.
 */
enum EntryType {
    NEXT, DONE
}
