/*
 * Persists a network usage snapshot: transmitted bytes, received bytes and the current time go
 * into preferences as three longs. An Exception on one write is swallowed, so earlier writes stay
 * and later ones are skipped.
 */
package com.syrotor.lite.network.usage;

import com.syrotor.lite.measurements.app.usage.NetworkUsage;

final class NetworkUsageSaver implements Runnable {
    private NetworkUsage networkUsage;
    private UsageSensor sensor;

    NetworkUsageSaver(UsageSensor sensor, NetworkUsage networkUsage) {
        this.sensor = sensor;
        this.networkUsage = networkUsage;
    }

    @Override
    public final void run() {
        try {
            sensor.system.storage().preferences().putLong("LAST_NETWORK_TX", networkUsage.txBytes());
            sensor.system.storage().preferences().putLong("LAST_NETWORK_RX", networkUsage.rxBytes());
            sensor.system.storage().preferences().putLong("LAST_NETWORK_DATA_TIME", sensor.system.currentTime());
        } catch (Exception e) {
        }
    }
}
