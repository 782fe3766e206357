package com.syrotor.lite.network.usage;

import com.syrotor.lite.system.ScheduledTask;
import com.syrotor.lite.system.logging.LogLevel;

// Saves the usage data when the flush timer elapses and re-arms the timer if a flush was pending.
final class FlushTask implements ScheduledTask {
    private UsageSensor u;

    FlushTask(UsageSensor usage) {
        this.u = usage;
    }

    @Override
    public final void execute() {
        // Read before the reset below, so the timer is re-armed only if a flush was pending on
        // entry.
        boolean flag = u.flushScheduled;

        if (u.flushScheduled) {
            u.flushScheduled = false;
            u.system.scheduler().cancel(this);
        }
        u.system.logger().log(UsageSensor.logTag, LogLevel.Debug, "flush timer elapsed******");
        u.refreshBaseline();

        if (flag) {
            u.system.scheduler().schedule(this, 120);
        }
    }
}
