/*
 * Each time the scheduler runs it, calls pullNetworkStats on the owning usage sensor.
 */
package com.syrotor.lite.network.usage;

import com.syrotor.lite.system.ScheduledTask;

final class UsageTimerTask implements ScheduledTask {
    private UsageSensor owner;

    public UsageTimerTask(UsageSensor sensor) {
        this.owner = sensor;
    }

    @Override
    public final void execute() {
        owner.pullNetworkStats();
    }
}
