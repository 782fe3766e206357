/*
 * Immutable record of one usage report that the usage sensor sends. Every field is public and
 * final and is stored exactly as passed. toString picks its text by kind.
 */
package com.syrotor.lite.network.usage;

import com.syrotor.lite.measurements.app.usage.NetworkUsage;
import com.syrotor.lite.sensors.SensorEvent;

import java.util.List;
import java.util.Map;

/**
 * One usage report: kind 1 is foreground usage over an interval, kind 0 is the network bytes since
 * the stored baseline. Intervals are in seconds, times in epoch milliseconds.
 */
public final class UsageEvent implements SensorEvent {
    public final double usage;
    public final NetworkUsage network;
    public final String app;
    public final double networkInterval;
    public final double activeInterval;
    public final long sampleTime;
    public final long lastDataTime;
    /**
     * toString treats only 0 as special; any other value prints the usage and the two intervals.
     */
    public final int kind;
    public final boolean appToo;
    public final String device;
    /**
     * The raw List and Map are kept as the same objects the caller passed, so a later change by
     * the caller shows through this event.
     */
    public final List tags;
    public final Map extras;

    public UsageEvent(double usage, NetworkUsage network, String app, double networkInterval, double activeInterval,
                      long sampleTime, long lastDataTime, int kind, boolean appToo, String device, List tags, Map extras) {
        this.usage = usage;
        this.network = network;
        this.app = app;
        this.networkInterval = networkInterval;
        this.activeInterval = activeInterval;
        this.sampleTime = sampleTime;
        this.lastDataTime = lastDataTime;
        this.kind = kind;
        this.appToo = appToo;
        this.device = device;
        this.tags = tags;
        this.extras = extras;
    }

    @Override
    public String toString() {
        // For kind 0, network must not be null because its byte counts are read here; other kinds
        // never read it.
        return kind == 0
                ? "network usage: rx " + network.rxBytes() + " B, tx " + network.txBytes() + " B"
                : "usage: " + usage + ", network interval " + networkInterval + " s, active interval " + activeInterval + " s";
    }
}
