package com.syrotor.lite.usage.persist;

import com.syrotor.lite.system.TimerCallback;

final class UsageTimerTask implements TimerCallback {
    private UsageSensor owner;

    public UsageTimerTask(UsageSensor uMeasurement, UsageSensor usage) {
        this.owner = usage;
    }

    @Override
    public final void onTimer() {
        // Each timer tick triggers one measurement on the owning sensor.
        owner.measure();
    }
}
