package com.syrotor.lite.network.usage;

import com.syrotor.lite.measurements.app.usage.NetworkUsage;

final class NetworkUsageSaver implements Runnable {
    private NetworkUsage networkUsage;
    private UsageSensor usage;

    NetworkUsageSaver(UsageSensor usage1, NetworkUsage networkusage) {
        this.usage = usage1;
        this.networkUsage = networkusage;
    }

    @Override
    public final void run() {
        // Counters and their capture time are written together; an exception at any put skips the
        // remaining writes.
        try {
            usage.system.storage().preferences().putLong("LAST_NETWORK_TX", networkUsage.txBytes());
            usage.system.storage().preferences().putLong("LAST_NETWORK_RX", networkUsage.rxBytes());
            usage.system.storage().preferences().putLong("LAST_NETWORK_DATA_TIME", usage.system.currentTime());
        } catch (Exception e) {
        }
    }
}
