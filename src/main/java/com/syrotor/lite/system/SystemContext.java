/*
 * Builds each shared service once, from the app's context and the given hook engine, and returns
 * the same instance from every getter. All sources that use one SystemContext therefore share
 * config values, the scheduler thread, storage and the outbox. Errors and issues go to Android's
 * log under this class's name.
 */
package com.syrotor.lite.system;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.syrotor.lite.base.NamedLock;
import com.syrotor.lite.system.interception.HookEngine;
import com.syrotor.lite.system.logging.Logger;

/**
 * The services that the sources share, built from the app's context.
 */
public class SystemContext {
    private static final String TAG = SystemContext.class.getName();
    private final Context context;
    private final HookEngine interception;
    /**
     * Config loads its defaults during field initialization, so a failed read throws SdkException
     * out of this constructor.
     */
    private final Config config = new Config();
    /**
     * Scheduler keeps this reference only to call reportError when a scheduled run fails, which
     * happens after construction has finished.
     */
    private final Scheduler scheduler = new Scheduler(this);
    private final Logger logger = new Logger();
    private final Storage storage;
    private final NativeLoader nativeLoader = new NativeLoader();
    private final Handlers handlers = new Handlers();
    private final Outbox events = new Outbox();

    public SystemContext(Context context, HookEngine interception) {
        this.context = context;
        this.interception = interception;
        // Storage needs the context, so it is built in the constructor body, after the field
        // initializers have run.
        storage = new Storage(context);
    }

    public Config config() {
        return config;
    }

    public Scheduler scheduler() {
        return scheduler;
    }

    public Logger logger() {
        return logger;
    }

    public Context context() {
        return context;
    }

    public long currentTime() {
        // Wall-clock time in epoch milliseconds; it can jump when the user or the network changes
        // the clock.
        return System.currentTimeMillis();
    }

    /**
     * @return milliseconds since boot
     */
    public long uptime() {
        // elapsedRealtime keeps counting during deep sleep and does not change with clock changes,
        // so intervals measured with it stay correct when currentTime jumps.
        return SystemClock.elapsedRealtime();
    }

    public void reportError(String message, Throwable t) {
        Log.e(TAG, message, t);
    }

    public void reportIssue(String area, String message) {
        Log.w(TAG, area + ": " + message);
    }

    public NativeLoader nativeLoader() {
        return nativeLoader;
    }

    public NamedLock namedLock(String owner, String name) {
        // The lock's name is owner followed directly by name, for example "Usage" and "Lock" give
        // "UsageLock"; every call creates a new NamedLock object.
        return new NamedLock(owner + name);
    }

    public Storage storage() {
        return storage;
    }

    public Handlers handlers() {
        return handlers;
    }

    public Outbox events() {
        return events;
    }

    public HookEngine interception() {
        return interception;
    }
}
