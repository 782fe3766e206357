/*
 * Wraps the Application and owns the per-app state that the sources share: one ForegroundMonitor,
 * one NetworkStats and a UsageMeter built on that same NetworkStats. The constructor registers the
 * monitor for activity lifecycle callbacks, so only activities started after construction are
 * counted. Tags and extras are live thread-safe collections returned as they are, so an addition
 * from any thread shows up at once for every reader.
 */
package com.syrotor.lite.measurements.app;

import android.app.Application;
import android.os.Looper;

import com.syrotor.lite.measurements.app.ui.ForegroundMonitor;
import com.syrotor.lite.measurements.app.usage.NetworkStats;
import com.syrotor.lite.measurements.app.usage.UsageMeter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the sources measure of the app: its activities, traffic and identity. The app may add tags
 * and extras that go with each usage event.
 */
public class HostingApplication {
    private final Application application;
    private final ForegroundMonitor foregroundMonitor = new ForegroundMonitor();
    private final NetworkStats networkStats = new NetworkStats();
    private final UsageMeter usageMeter = new UsageMeter(networkStats);
    private final List eventTags = new CopyOnWriteArrayList();
    private final Map eventExtras = new ConcurrentHashMap();

    public HostingApplication(Application application) {
        this.application = application;
        application.registerActivityLifecycleCallbacks(foregroundMonitor);
    }

    public ForegroundMonitor foregroundMonitor() {
        return foregroundMonitor;
    }

    public String processName() {
        return application.getApplicationInfo().processName;
    }

    public NetworkStats networkStats() {
        return networkStats;
    }

    public UsageMeter usageMeter() {
        return usageMeter;
    }

    /**
     * Empty until the first activity is resumed after construction.
     */
    public String zoneName() {
        return foregroundMonitor.zoneName();
    }

    public String appDescriptor() {
        return application.getPackageName();
    }

    public List eventTags() {
        return eventTags;
    }

    public Map eventExtras() {
        return eventExtras;
    }

    /**
     * Looked up through the main looper's thread on each call rather than cached.
     */
    public long getMainThreadId() {
        return Looper.getMainLooper().getThread().getId();
    }
}
