/*
 * Carries one NEXT or DONE step from the main thread to the handler thread, using an unbounded
 * pool. obtain reuses a pushed-back entry or makes a new one, and recycle clears the references
 * and pushes the entry back. Only four values survive obtain, so the handler can rely on nothing
 * else.
 */
package com.syrotor.lite.measurements.app.messages;

import android.os.Message;

import java.util.ArrayDeque;

/**
 * What the main thread hands to the QueueHandler; entries are pooled.
 */
final class QueueEntry {
    private static final ArrayDeque pool = new ArrayDeque();
    private Message message;
    private EntryType type;
    private long uptime;
    private int hash;

    /**
     * The handler reads the message, type, uptime and hash; the wall time, the thread and the
     * three trailing values are not kept.
     */
    static QueueEntry obtain(Message message, EntryType type, long time, long uptime, int hash, long threadId,
                             Object stackTrace, Object stackSamples, Object extra) {
        QueueEntry entry;
        synchronized (pool) {
            // The lock covers only the pool; the entry is filled outside it, as it is no longer
            // shared.
            entry = (QueueEntry) pool.poll();
        }
        if (entry == null) {
            entry = new QueueEntry();
        }
        entry.message = message;
        entry.type = type;
        entry.uptime = uptime;
        entry.hash = hash;
        return entry;
    }

    Message getMessage() {
        return message;
    }

    EntryType getType() {
        return type;
    }

    long getUptime() {
        return uptime;
    }

    int getHash() {
        return hash;
    }

    void recycle() {
        // Uptime and hash are left as they were; the next obtain overwrites them.
        message = null;
        type = null;
        synchronized (pool) {
            pool.push(this);
        }
    }
}
