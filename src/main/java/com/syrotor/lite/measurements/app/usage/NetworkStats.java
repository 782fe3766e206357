/*
 * Reads this process's received and sent byte totals from Android's per-uid traffic counters and
 * returns them as one NetworkUsage.
 */
package com.syrotor.lite.measurements.app.usage;

import android.net.TrafficStats;
import android.os.Process;

/**
 * The app's own traffic counters since boot.
 */
public final class NetworkStats {
    public NetworkUsage read() {
        int uid = Process.myUid();
        return new NetworkUsage(TrafficStats.getUidRxBytes(uid), TrafficStats.getUidTxBytes(uid));
    }
}
