/*
 * Every uid reads the same two counters, which stay 0 until setUidBytes is called.
 */
package com.syrotor.lite.stubs;

import android.net.TrafficStats;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

/**
 * Stand-in for the device's per-uid traffic counters, which Robolectric answers with -1: tests
 * and the example set them here.
 */
@Implements(TrafficStats.class)
public class UidTrafficStats extends ShadowTrafficStats {
    private static long rxBytes;
    private static long txBytes;

    public static void setUidBytes(long rx, long tx) {
        rxBytes = rx;
        txBytes = tx;
    }

    @Implementation
    protected static long getUidRxBytes(int uid) {
        return rxBytes;
    }

    @Implementation
    protected static long getUidTxBytes(int uid) {
        return txBytes;
    }
}
