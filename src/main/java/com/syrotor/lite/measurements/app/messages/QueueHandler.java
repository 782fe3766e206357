/*
 * Runs forever on the handler thread and consumes the main thread's entries. pendingCount, guarded
 * by source.queueLock, counts entries offered; each pass takes one count, then polls messageQueue
 * outside the lock. Each entry goes to startProcessing or finishProcessing and is recycled right
 * after, so those methods must not keep it.
 */
package com.syrotor.lite.measurements.app.messages;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Takes the main thread's entries off the source's queue: NEXT starts timing a message, DONE ends
 * it.
 */
final class QueueHandler implements Runnable {
    private final MessagesSource source;

    QueueHandler(MessagesSource source) {
        this.source = source;
    }

    @Override
    public final void run() {
        while (true) {
            Object lock = source.queueLock;
            synchronized (lock) {
                try {
                    // A bounded wait, as resetQueue may swap in a new lock that nobody notifies.
                    if (source.pendingCount == 0) {
                        lock.wait(200);
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the loop and the thread.
                    return;
                }
                if (source.pendingCount == 0) {
                    continue;
                }
                source.pendingCount--;
            }
            ConcurrentLinkedQueue queue = source.messageQueue;
            // With no queue, the count is still used up and nothing is processed.
            QueueEntry entry = queue == null ? null : (QueueEntry) queue.poll();
            if (entry != null) {
                if (entry.getType() == EntryType.NEXT) {
                    source.startProcessing(entry);
                } else {
                    source.finishProcessing(entry);
                }
                entry.recycle();
            }
        }
    }
}
