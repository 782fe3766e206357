/*
 * Times one main-thread message using a bounded pool. obtain hands out a recycled instance, or
 * makes a new one until 64 exist, and returns null after that until something is recycled. The
 * fields are filled by obtain and the setters, read by listeners, and reset by recycle, which puts
 * the instance back for the next obtain. Because instances are reused, a listener must copy what
 * it needs before returning.
 */
package com.syrotor.lite.measurements.app.messages;

import android.os.Message;
import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * The timing of one main-thread message, in uptime milliseconds. Instances come from a pool of
 * fixed size and are reused once a listener has been told.
 */
public final class ProcessedMessage {
    private static final int poolSize = 64;
    private static final ArrayDeque pool = new ArrayDeque();
    /**
     * Counts instances made, not instances in use; only clearPool lowers it.
     */
    private static int created;
    private int hash;
    private long begin;
    private long end;
    private Message message;
    private StackTraceElement[] stackTrace;
    private List stackSamples = new ArrayList();
    private boolean stackTracePending;

    /**
     * @return null when all the pool's instances are in use; threadTime is not kept
     */
    static ProcessedMessage obtain(int hash, long begin, long end, long threadTime, Message message) {
        ProcessedMessage processed;
        synchronized (pool) {
            // poll takes the most recently recycled instance, since recycle pushes to the same
            // end.
            processed = (ProcessedMessage) pool.poll();
            if (processed == null) {
                // With 64 made and the pool empty, all instances are out, so this message goes
                // untimed.
                if (created == poolSize) {
                    return null;
                }
                created++;
                processed = new ProcessedMessage();
            }
        }
        // Filled outside the lock, as the instance now belongs to this caller only.
        processed.hash = hash;
        processed.begin = begin;
        processed.end = end;
        processed.message = message;
        return processed;
    }

    /**
     * Empties the pool and restarts the count, so up to 64 new instances can be made again.
     */
    static void clearPool() {
        synchronized (pool) {
            pool.clear();
            created = 0;
        }
    }

    void markBegin(int hash) {
        this.hash = hash;
        begin = SystemClock.uptimeMillis();
    }

    void markEnd(int hash) {
        // An end with a different hash throws, so each NEXT must be matched by the DONE of the
        // same message.
        if (hash != this.hash) {
            throw new IllegalArgumentException("DONE of another message");
        }
    }

    void setEndTime(long end) {
        this.end = end;
    }

    void setMessage(Message message) {
        this.message = message;
    }

    public Message getMessage() {
        return message;
    }

    void setStackTrace(StackTraceElement[] stackTrace) {
        this.stackTrace = stackTrace;
    }

    public StackTraceElement[] getStackTrace() {
        return stackTrace;
    }

    void setStackSamples(List samples) {
        // Copies the list, so later additions to the sampler's list do not show up here.
        stackSamples = new ArrayList(samples);
    }

    /**
     * @return the main thread's stacks (StackTraceElement[]) sampled while the message ran
     */
    public List getStackSamples() {
        return stackSamples;
    }

    void setStackTracePending(boolean pending) {
        stackTracePending = pending;
    }

    /**
     * @return whether a sample was being taken when the message ended
     */
    public boolean isStackTracePending() {
        return stackTracePending;
    }

    public int getHash() {
        return hash;
    }

    public long getBegin() {
        return begin;
    }

    public long getEnd() {
        return end;
    }

    /**
     * hash, begin and end keep their old values until the next obtain or markBegin overwrites
     * them.
     */
    void recycle() {
        message = null;
        stackTrace = null;
        // A new list rather than clear(), so a listener still holding the old list does not see it
        // emptied.
        stackSamples = new ArrayList();
        stackTracePending = false;
        synchronized (pool) {
            pool.push(this);
        }
    }
}
