/*
 * Counts started minus stopped activities to tell foreground from background, and keeps the class
 * name of the last resumed activity as the zone. Listeners hear only transitions: onForeground
 * when the count leaves 0, onBackground when it returns to 0, and onZoneChanged when a resume
 * brings a different class. Pause, create, save and destroy are ignored, so a paused but still
 * started activity keeps the app in the foreground.
 */
package com.syrotor.lite.measurements.app.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.syrotor.lite.measurements.app.AppStateListener;
import com.syrotor.lite.sensors.SensorEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the activities: the app is in the foreground while one of them is started, and the zone
 * is the activity that was resumed last.
 */
public final class ForegroundMonitor implements Application.ActivityLifecycleCallbacks, SensorEvent {
    private final List listeners = new CopyOnWriteArrayList();
    private final List zoneListeners = new CopyOnWriteArrayList();
    private volatile int startedActivities;
    /**
     * Starts empty, so the first resume of any activity counts as a change.
     */
    private volatile String zoneName = "";

    public void register(ForegroundListener listener) {
        listeners.add(listener);
    }

    public void registerZoneListener(AppStateListener listener) {
        zoneListeners.add(listener);
    }

    public boolean isForeground() {
        return startedActivities > 0;
    }

    public String zoneName() {
        return zoneName;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment compares the old count, so only 0 to 1 fires: with two activities
        // started, the second start stays silent.
        if (startedActivities++ == 0) {
            for (Object listener : listeners) {
                ((ForegroundListener) listener).onForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The pre-decrement compares the new count, so stopping one of two activities fires
        // nothing and stopping the last fires onBackground.
        if (--startedActivities == 0) {
            for (Object listener : listeners) {
                ((ForegroundListener) listener).onBackground();
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        String zone = activity.getClass().getName();
        // Resuming A, then A again, then B notifies twice: once for the first A and once for B.
        if (!zone.equals(zoneName)) {
            zoneName = zone;
            for (Object listener : zoneListeners) {
                ((AppStateListener) listener).onZoneChanged(zone);
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
