package com.syrotor.lite.measurements.app.connections;

import com.syrotor.lite.events.Reporter;

import java.util.List;

/**
 * The app had open connections in too many of a window's checks.
 */
public final class TooManyConnectionsEvent implements Reporter {
    public final NetworkConnectionsSource source;
    /**
     * The connections of the window's checks, merged, the most often seen first.
     */
    public final List connections;
    public final int nonEmptyChecks;
    public final int totalChecks;

    TooManyConnectionsEvent(NetworkConnectionsSource source, List connections, int nonEmptyChecks, int totalChecks) {
        this.source = source;
        this.connections = connections;
        this.nonEmptyChecks = nonEmptyChecks;
        this.totalChecks = totalChecks;
    }

    /**
     * Every sink on the source must implement TooManyConnectionsListener, or this cast throws
     * ClassCastException.
     */
    @Override
    public final void report(Object sink) {
        ((TooManyConnectionsListener) sink).onTooManyConnections(this);
    }

    @Override
    public String toString() {
        return "too many connections in " + nonEmptyChecks + " of " + totalChecks + " checks: " + connections;
    }
}
