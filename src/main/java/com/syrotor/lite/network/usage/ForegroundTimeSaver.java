/*
 * Reads the system's current time once and stores it in preferences as the last foreground time,
 * ignoring any Exception the storage raises.
 */
package com.syrotor.lite.network.usage;

final class ForegroundTimeSaver implements Runnable {
    private UsageSensor owner;

    ForegroundTimeSaver(UsageSensor sensor) {
        this.owner = sensor;
    }

    @Override
    public final void run() {
        try {
            long now = this.owner.system.currentTime();
            this.owner.system.storage().preferences().putLong("LAST_TIME_FORGROUND", now);
        } catch (Exception e) {
        }
    }

}
