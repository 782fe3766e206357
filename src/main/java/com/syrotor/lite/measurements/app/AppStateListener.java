/*
 * Called by ForegroundMonitor only when a resumed activity's class differs from the last zone.
 */
package com.syrotor.lite.measurements.app;

public interface AppStateListener {
    /**
     * @param zoneName the class name of the activity that was resumed
     */
    void onZoneChanged(String zoneName);
}
