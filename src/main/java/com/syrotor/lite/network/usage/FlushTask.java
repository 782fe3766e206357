package com.syrotor.lite.network.usage;

import com.syrotor.lite.system.ScheduledTask;
import com.syrotor.lite.system.logging.LogLevel;

// Saves the usage data when the flush timer elapses and re-arms the timer if a flush was pending.
final class FlushTask implements ScheduledTask {
    private UsageSensor sensor;

    FlushTask(UsageSensor sensor) {
        this.sensor = sensor;
    }

    @Override
    public final void execute() {
        // Read before the reset below, so the timer is re-armed only if a flush was pending on
        // entry.
        boolean wasScheduled = sensor.flushScheduled;

        if (sensor.flushScheduled) {
            sensor.flushScheduled = false;
            sensor.system.scheduler().cancel(this);
        }
        sensor.system.logger().log(UsageSensor.logTag, LogLevel.Debug, "flush timer elapsed******");
        sensor.refreshBaseline();

        if (wasScheduled) {
            sensor.system.scheduler().schedule(this, 120);
        }
    }
}
