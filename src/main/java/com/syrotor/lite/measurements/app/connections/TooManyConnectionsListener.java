/*
 * Receives each TooManyConnectionsEvent the connections source fires, on the thread that fires it.
 */
package com.syrotor.lite.measurements.app.connections;

public interface TooManyConnectionsListener {
    void onTooManyConnections(TooManyConnectionsEvent event);
}
