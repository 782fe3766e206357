/*
 * Immutable pair of byte counts: the constructor takes received bytes first, then sent bytes, and
 * stores both without any check.
 */
package com.syrotor.lite.measurements.app.usage;

/**
 * Received and sent byte counts.
 */
public final class NetworkUsage {
    private final long rxBytes;
    private final long txBytes;

    public NetworkUsage(long rxBytes, long txBytes) {
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
    }

    public long rxBytes() {
        return rxBytes;
    }

    public long txBytes() {
        return txBytes;
    }
}
