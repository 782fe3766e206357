/*
 * Takes one NetworkStats reading and adds its received and sent bytes into a single total; for
 * example, 1000 received and 500 sent give 1500.0.
 */
package com.syrotor.lite.measurements.app.usage;

/**
 * The app's total traffic, received and sent, in bytes.
 */
public final class UsageMeter {
    private final NetworkStats networkStats;

    public UsageMeter(NetworkStats networkStats) {
        this.networkStats = networkStats;
    }

    public double read() {
        NetworkUsage usage = networkStats.read();
        return usage.rxBytes() + usage.txBytes();
    }
}
