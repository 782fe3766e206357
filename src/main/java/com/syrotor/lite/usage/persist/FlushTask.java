package com.syrotor.lite.usage.persist;

import com.syrotor.lite.system.TimerCallback;
import com.syrotor.lite.system.logging.LogLevel;

// Saves the usage data when the flush timer elapses and re-arms the timer if a flush was pending.
final class FlushTask implements TimerCallback {
    private UsageSensor u;

    FlushTask(UsageSensor usage) {
        this.u = usage;
    }

    @Override
    public final void onTimer() {
        // Read before the reset below, so the timer is re-armed only if a flush was pending on
        // entry.
        boolean flag = u.flushScheduled;

        if (u.flushScheduled) {
            u.flushScheduled = false;
            u.system.scheduler().cancel(this);
        }
        u.system.logger().log(UsageSensor.TAG, LogLevel.Debug, "flush timer elapsed******");
        u.save();

        if (flag) {
            u.system.scheduler().schedule(this, 120);
        }
    }
}
