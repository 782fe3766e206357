/*
 * Measures how long the main thread spends on each message by hooking MessageQueue.next(). On the
 * main thread, each return from next() queues a NEXT entry for the message just taken, and the
 * following call queues a DONE entry for the previous one. Pre- and post-dispatch notifications
 * are fired around these steps. Each enqueue increments pendingCount and notifies queueLock.
 * startProcessing and finishProcessing turn NEXT and DONE entries into a ProcessedMessage and
 * notify listeners, attaching stack data when stackTraceFlag is set. messageQueue is swapped under
 * syncLock and currentHash is guarded by hashLock, because the main thread and the handler thread
 * both touch them.
 */
package com.syrotor.lite.measurements.app.messages;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;

import com.syrotor.lite.base.EventSource;
import com.syrotor.lite.events.EventProducer;
import com.syrotor.lite.events.Reporter;
import com.syrotor.lite.measurements.app.HostingApplication;
import com.syrotor.lite.system.ConfigListener;
import com.syrotor.lite.system.SystemContext;
import com.syrotor.lite.system.interception.HookEngine;
import com.syrotor.lite.system.logging.LogLevel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MessagesSource extends EventSource implements EventProducer, NextMessageListener, ConfigListener {
    static final String TAG;
    /**
     * Guards currentHash between the main thread's next() calls and clearQueue.
     */
    private static Object hashLock = new Object();
    /**
     * Guards swapping messageQueue, queueLock and pendingCount, and the enqueue steps in
     * nextMessage.
     */
    private static Object syncLock;
    private final StackNotification noStackRunnable;
    private final StackNotification stackRunnable;
    boolean inNext;
    /**
     * Hash of the message the main thread is dispatching, or -1 when none. Any other value makes
     * the next next() call queue a DONE entry for it.
     */
    private int currentHash;
    /**
     * Backup of the original next() from the hook engine; the hook calls it reflectively to get
     * the real message.
     */
    private Method nextMethod;
    /**
     * Empty argument array used when the main thread invokes the backed-up next().
     */
    private Object[] nextArgs;
    /**
     * Per-thread notification objects are reused on every fire, so each call only refills their
     * fields.
     */
    private ThreadLocal preSyncThreadLocal;
    private ThreadLocal postSyncThreadLocal;
    private boolean hookInstalled;
    boolean postSyncPending;
    ThreadLocal processedThreadLocal;
    /**
     * Entries flow from the main thread to the handler; null until setup and while clearQueue
     * runs, and nextMessage then skips enqueuing.
     */
    ConcurrentLinkedQueue messageQueue;
    ArrayList stackSamples;
    StackTraceElement[] stackTrace;
    StackTraceElement[] lastStackTrace;
    boolean stackTracePending;
    long stackSampleDelay;
    boolean interceptionActive;
    /**
     * Notified once per enqueued entry; resetQueue replaces it with a new object.
     */
    Object queueLock;
    int pendingCount;
    /**
     * Record of the message between startProcessing and finishProcessing, and null otherwise.
     */
    ProcessedMessage currentMessage;
    /**
     * -1 until the constructor reads it; nextMessage compares the calling thread's id with it to
     * choose the measured path.
     */
    private long mainThreadId;
    Thread mainThread;
    private Thread messageHandlerThread;
    private Thread stackSamplerThread;
    SystemContext system;
    HostingApplication hostingApp;
    /**
     * Copy of the last message dequeued on the main thread, sent in the post-sync notification.
     */
    private Message lastMessage;
    boolean stackTraceFlag;
    boolean stackPollingEnabled;

    static {
        syncLock = new Object();
        TAG = MessagesSource.class.getName();
    }

    public MessagesSource(SystemContext system, HostingApplication hostingApplication) {
        messageQueue = null;
        currentMessage = null;
        currentHash = -1;
        nextMethod = null;
        nextArgs = new Object[0];
        inNext = false;
        interceptionActive = true;
        queueLock = new Object();
        pendingCount = 0;
        mainThreadId = -1L;
        hookInstalled = false;
        stackSampleDelay = 100;
        stackPollingEnabled = false;
        stackSamplerThread = new Thread(new StackSampler(this));
        mainThread = null;
        messageHandlerThread = new Thread(new QueueHandler(this));
        noStackRunnable = new StackNotification(this, false);
        stackRunnable = new StackNotification(this, true);
        postSyncThreadLocal = new PostSyncLocal(this);
        preSyncThreadLocal = new PreSyncLocal(this);
        processedThreadLocal = new ProcessedLocal(this);
        stackSamples = new ArrayList();
        this.system = system;
        hostingApp = hostingApplication;
        // Everything below runs only when the engine supports interception; otherwise no hook is
        // installed and no thread is started.
        if (system.interception().isSupported()) {
            system.logger().log(TAG, LogLevel.Debug, "Created MessagesSource");
            try {
                mainThread = Looper.getMainLooper().getThread();
                mainThreadId = hostingApplication.getMainThreadId();
                MessageInterceptor.setListener(this);
                ProcessedMessage.clearPool();
                hookInstalled = installNextHook();
                // On hook failure the issue is reported and the constructor returns early, so the
                // queue, threads, timer, init message and config listener are never set up.
                if (!hookInstalled) {
                    system.reportIssue("Interception", "Init failed");
                    return;
                } else {
                    // Initial polling flag; later changes arrive through onConfigChanged once the
                    // listener is added at the end.
                    stackPollingEnabled = system.config().getBoolean("activate_stacktrace_polling");
                    stackSamplerThread.setName("Stack Sampler");
                    stackSamplerThread.start();
                    // Created before the handler thread starts and before the init message reaches
                    // the main looper.
                    messageQueue = new ConcurrentLinkedQueue();
                    messageHandlerThread.setName("MessageQueue Handler");
                    messageHandlerThread.start();
                    system.scheduler().schedule(new MessagesTimerTask(this), 60);
                    Message initMessage = new Message();
                    initMessage.what = 50;
                    initMessage.obj = "init";
                    initMessage.arg1 = 7;
                    // Gives the main looper a message to dequeue once setup is done.
                    new Handler(Looper.getMainLooper()).sendMessage(initMessage);
                    system.config().addListener("activate_stacktrace_polling", this);
                }
            } catch (Throwable t) {
                system.reportError("MessagesSource - construction failed", t);
            }
            system.logger().log(TAG, LogLevel.Functionality, "Init main thread");
        }
    }

    /**
     * Drops all queued and tracked state. It then installs an empty queue, a zero pendingCount and
     * a new queueLock together under syncLock, so nextMessage never sees them half replaced.
     */
    private void resetQueue(QueueEntry entry) {
        clearQueue(entry);
        ConcurrentLinkedQueue freshQueue = new ConcurrentLinkedQueue();
        synchronized (syncLock) {
            messageQueue = freshQueue;
            pendingCount = 0;
            queueLock = new Object();
        }
    }

    private void fireStackSample(boolean withStack) {
        this.fire(withStack ? this.stackRunnable : this.noStackRunnable);
    }

    /**
     * The queue is detached under syncLock first, so nextMessage sees null and stops adding
     * entries while the old ones are recycled outside the lock.
     */
    private void clearQueue(QueueEntry entry) {
        ConcurrentLinkedQueue oldQueue = null;
        synchronized (syncLock) {
            oldQueue = messageQueue;
            messageQueue = null;
        }

        // Each entry and the Message it carries go back to their pools; DONE entries hold no
        // Message and only recycle themselves.
        for (Object item : oldQueue.toArray()) {
            if (((QueueEntry) item).getMessage() != null) {
                ((QueueEntry) item).getMessage().recycle();
            }

            ((QueueEntry) item).recycle();
        }

        // The caller's entry, if any, is recycled too; startProcessing passes null.
        if (entry != null) {
            entry.recycle();
        }

        ProcessedMessage.clearPool();
        // Resetting to -1 stops the next main-thread next() call from queueing a DONE entry for a
        // message no longer tracked.
        synchronized (hashLock) {
            currentHash = -1;
        }

        if (currentMessage != null) {
            if (currentMessage.getMessage() != null) {
                currentMessage.getMessage().recycle();
            }

            currentMessage = null;
        }

    }

    // Starts tracking a dequeued message; clears everything when no more messages can be tracked.
    void startProcessing(QueueEntry entry) {
        // obtain returns null when the pool has no record to give out; the else branch treats that
        // as the limit and throws all tracked state away.
        ProcessedMessage processed = ProcessedMessage.obtain(entry.getHash(), 0L, 0L, 0L, null);
        if (processed != null) {
            // From here the record owns the copied Message, which finishProcessing or clearQueue
            // recycles.
            processed.markBegin(entry.getHash());
            processed.setMessage(entry.getMessage());
            currentMessage = processed;
            fireStackSample(true);
        } else {
            system.logger().logEvent(TAG, LogLevel.Functionality,
                    "Messages are not processed - reached max - clearing");
            // The no-stack notification fires before resetQueue empties the queue and pool, so
            // tracking starts over.
            fireStackSample(false);
            resetQueue(null);
        }
    }

    // Completes the tracked message and notifies the listeners about it.
    void finishProcessing(QueueEntry entry) {
        // A DONE entry with no tracked record, as after a reset, is ignored.
        if (currentMessage != null) {
            try {
                currentMessage.markEnd(entry.getHash());
                // End time is the uptime in the DONE entry, which nextMessage read before blocking
                // in the original next(), so waiting for the next message is not counted.
                currentMessage.setEndTime(entry.getUptime());
                if (stackTraceFlag) {
                    // lastStackTrace wins when set, else stackTrace is used; clearing the flag
                    // afterwards keeps these stacks off the next message.
                    currentMessage.setStackTrace(lastStackTrace == null ? stackTrace : lastStackTrace);
                    currentMessage.setStackSamples(stackSamples);
                    currentMessage.setStackTracePending(stackTracePending);
                    stackTraceFlag = false;
                }
                ((ProcessedNotification) processedThreadLocal.get()).setMessage(currentMessage);
                // Listeners are notified before the samples are cleared and the Message and record
                // are recycled.
                fire((Reporter) processedThreadLocal.get());
                stackSamples.clear();
                if (currentMessage.getMessage() != null) {
                    currentMessage.getMessage().recycle();
                }
                currentMessage.recycle();
                // Nothing is tracked until the next NEXT entry; the stack sampler waits for one.
                currentMessage = null;
            } catch (IllegalArgumentException e) {
                system.logger().logEvent(TAG, LogLevel.Debug, "Failed to call notify processed message");
            } catch (Exception e) {
                system.logger().logEvent(TAG, LogLevel.Debug, "Failed to call notify processed message");
            }
        }
    }

    private boolean installNextHook() {
        String model = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;
        boolean status = false;
        // The hook is skipped for one model and manufacturer pair, and false is returned there.
        if (!model.equals("R8111") || !manufacturer.equals("alps")) {
            try {
                HookEngine engine = system.interception();
                // preload of Looper is called only when the engine reports that it needs it.
                if (engine.requiresPreload()) {
                    engine.preload(Looper.class);
                }

                // The original is backed up before the hook replaces it, so nextMessage can still
                // reach the real next() through nextMethod.
                nextMethod = engine.backupMethod(MessageQueue.class, "next", MessageInterceptor.class, "fakeNext");
                engine.hookMethod(MessageQueue.class, "next", MessageInterceptor.class, "fakeNext");
                // Lets reflection call the backup regardless of its declared access.
                nextMethod.setAccessible(true);
                // Set only after every step succeeds; any exception leaves it false and is logged.
                status = true;
            } catch (Exception e) {
                system.logger().log(TAG, LogLevel.Basic, "Failed to switch next().", e);
            }
        } else {
            system.logger().logEvent(TAG, LogLevel.Basic, "not hooking next() because of OPPO R8111");
        }
        return status;
    }

    // Called instead of MessageQueue.next(); on the main thread each message is queued for tracking.
    @Override
    public final Message nextMessage(Object queue) {
        Message message = null;
        // Read on entry, before the original next() can block; it later becomes the DONE time of
        // the previous message.
        long nowUptime = SystemClock.uptimeMillis();
        long currentThreadId = Thread.currentThread().getId();
        // Calls from other threads go straight to the original next(); only the main thread is
        // measured.
        if (currentThreadId != mainThreadId) {
            try {
                message = (Message) nextMethod.invoke(queue);
            } catch (Throwable t) {
                // If the failure has a cause, as an InvocationTargetException does, that cause is
                // rethrown wrapped; otherwise null is returned.
                system.reportError("Interception Unable to invoke next", t);
                if (t.getCause() != null) {
                    throw new RuntimeException(t.getCause());
                }
            }
        } else {
            int previousHash = -1;
            synchronized (hashLock) {
                previousHash = currentHash;
            }

            // A hash other than -1 means the last call handed out a message whose dispatch has now
            // ended. Example: next() returns A with hash h, the looper runs A and calls next()
            // again, previousHash is h, and a DONE entry with h and the uptime read above is
            // queued before waiting for B.
            if (previousHash != -1) {
                synchronized (syncLock) {
                    if (lastMessage != null) {
                        // Stays true from the post-sync notification until a new message is
                        // returned.
                        postSyncPending = true;

                        // Notification errors are reported and do not stop the DONE entry from
                        // being queued.
                        try {
                            ((PostSyncNotification) postSyncThreadLocal.get()).setMessage(lastMessage);
                            fire((Reporter) postSyncThreadLocal.get());
                        } catch (Throwable notifyError) {
                            system.reportError("Failed to notify postMessageSync", notifyError);
                        }
                    }

                    // messageQueue is null while clearQueue runs, and the entry is then dropped.
                    if (messageQueue != null) {
                        QueueEntry doneEntry = QueueEntry.obtain(null, EntryType.DONE, 0L, nowUptime, previousHash, currentThreadId, null, null, null);
                        messageQueue.add(doneEntry);
                        synchronized (queueLock) {
                            // Each enqueue bumps pendingCount and wakes one waiter on queueLock.
                            ++pendingCount;
                            queueLock.notify();
                        }
                    }
                }
            }

            try {
                // The main thread blocks here until the real queue has a message due.
                message = (Message) nextMethod.invoke(queue, nextArgs);
            } catch (IllegalAccessException ie) {
                system.logger().logEvent(TAG, LogLevel.Basic, "Failed to call original next, method is not accessible");
            } catch (IllegalArgumentException iae) {
                system.logger().logEvent(TAG, LogLevel.Basic, "Failed to call original next, wrong arguments");
            } catch (InvocationTargetException ite) {
                system.logger().logEvent(TAG, LogLevel.Basic, "Failed to call original next, was thrown by the method");
                // An exception from next() itself is rethrown as a RuntimeException around it, so
                // the looper still sees it.
                throw new RuntimeException(ite.getCause());
            } catch (Throwable t) {
                system.logger().logEvent(TAG, LogLevel.Basic, "Failed to call original next, other reasons");
                Throwable cause = t.getCause();
                if (cause != null) {
                    throw new RuntimeException(cause);
                }
            }

            try {
                // message is also null when the reflective call failed above; either way the
                // current hash is cleared and interception_is_disabled is set in config.
                if (message == null) {
                    system.logger().logEvent(TAG, LogLevel.Basic, "original MessageQueue.next() returned null. what the fuck?");
                    synchronized (hashLock) {
                        currentHash = -1;
                    }

                    system.config().set("interception_is_disabled", new Boolean(true));
                } else {
                    long now = System.currentTimeMillis();
                    postSyncPending = false;

                    try {
                        ((PreSyncNotification) preSyncThreadLocal.get()).set(message, now);
                        fire((Reporter) preSyncThreadLocal.get());
                    } catch (Throwable notifyError) {
                        system.reportError("Failed to notify preMessageSync", notifyError);
                    }

                    inNext = true;
                    synchronized (syncLock) {
                        if (messageQueue != null) {
                            // A copy is queued because the Looper recycles the dispatched
                            // original; the entry, and later the ProcessedMessage, own the copy.
                            lastMessage = Message.obtain(message);
                            // This uptime is read after next() returned, so it marks when dispatch
                            // begins.
                            QueueEntry nextEntry = QueueEntry.obtain(lastMessage, EntryType.NEXT, 0L, SystemClock.uptimeMillis(), message.hashCode(), currentThreadId, null, null, null);
                            messageQueue.add(nextEntry);
                            synchronized (hashLock) {
                                // Set only when a NEXT entry was actually queued.
                                currentHash = message.hashCode();
                            }

                            synchronized (queueLock) {
                                ++pendingCount;
                                queueLock.notify();
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                // Failures here are logged and the message is still returned, so the looper keeps
                // running.
                system.logger().logEvent(TAG, LogLevel.Basic, "Failed to call original next");
            }
        }

        return message;
    }

    @Override
    public final void onConfigChanged(Object value) {
        // The value is cast to String; anything but "true" in any case, null included, turns
        // polling off.
        stackPollingEnabled = Boolean.parseBoolean((String) value);
    }
}
