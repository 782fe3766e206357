/*
 * Runs once on a daemon thread started by UsageSensor to keep the network baseline stored in
 * preferences current, then hands control to the sensor's scheduled execute. On API level FROYO or
 * later, it takes the same cross-process named lock that UsageSensor.execute uses. If the lock is
 * busy, the work is skipped but the scheduling still happens. Inside the lock, it stores either a
 * fresh baseline of counters and data time or, when the data time is old enough, only a newer data
 * time. Any throwable is reported through the system context.
 */
package com.syrotor.lite.network.usage;

import android.os.Build;

import com.syrotor.lite.base.NamedLock;
import com.syrotor.lite.measurements.app.usage.NetworkUsage;

final class NetworkStatsPoller implements Runnable {

    private UsageSensor usageSensor;
    private int pollInterval;
    private int intervalsThreshold;

    NetworkStatsPoller(UsageSensor sensor, int pollInterval, int intervalsThreshold) {
        usageSensor = sensor;
        this.pollInterval = pollInterval;
        this.intervalsThreshold = intervalsThreshold;
    }

    @Override
    public void run() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                NamedLock networkLock =
                        usageSensor.system.namedLock(usageSensor.hostingApp.processName(), "/syrotor/network");
                if (networkLock.tryLock()) {
                    try {
                        // A fresh baseline is stored when no data time is known, or when
                        // lastDataTime is not later than currentTime minus uptime, that is, when
                        // it was recorded before uptime began counting.
                        if (usageSensor.lastDataTime == 0 || usageSensor.system.currentTime() - usageSensor.system.uptime() > usageSensor.lastDataTime) {
                            //Update Network bytes
                            NetworkUsage currentStats = usageSensor.hostingApp.networkStats().read();

                            usageSensor.system.storage().preferences().putLong("LAST_NETWORK_DATA_TIME", usageSensor.system.currentTime());
                            usageSensor.system.storage().preferences().putLong("LAST_NETWORK_TX", currentStats.txBytes());
                            usageSensor.system.storage().preferences().putLong("LAST_NETWORK_RX", currentStats.rxBytes());
                        } else {
                            // Elapsed seconds as a fraction, e.g. 90500 ms gives 90.5.
                            double interval = (double) (usageSensor.system.currentTime() - usageSensor.lastDataTime) / 1000;

                            // If more than pollInterval * intervalsThreshold seconds have passed, only the
                            // data time is moved forward, for example 60 * 5 gives 300 seconds.
                            if (interval > (pollInterval * intervalsThreshold)) {
                                usageSensor.system.storage().preferences().putLong("LAST_NETWORK_DATA_TIME", usageSensor.system.currentTime());
                            }
                        }
                    } finally {
                        networkLock.unlock();
                    }
                }
                // Schedules the sensor itself, so execute runs after pollInterval whether or not
                // the lock was taken; below FROYO nothing is scheduled.
                usageSensor.system.scheduler().schedule(usageSensor, pollInterval);
            }
        } catch (Throwable t) {
            usageSensor.system.reportError("Failed in start network stats", t);
        }

    }
}
