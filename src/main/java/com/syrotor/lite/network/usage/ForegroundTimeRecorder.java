/*
 * Stores the system's current time in preferences as the last foreground time, swallowing any
 * Exception from storage.
 */
package com.syrotor.lite.network.usage;

final class ForegroundTimeRecorder implements Runnable {
    private UsageSensor owner;

    ForegroundTimeRecorder(UsageSensor sensor) {
        this.owner = sensor;
    }

    @Override
    public final void run() {
        try {
            owner.system.storage().preferences().putLong("LAST_TIME_FORGROUND", owner.system.currentTime());
        } catch (Exception e) {
        }
    }
}
