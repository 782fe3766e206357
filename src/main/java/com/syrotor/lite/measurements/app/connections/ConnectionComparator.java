/*
 * Orders NetworkConnection objects by count, highest first, by subtracting the first connection's
 * count from the second's.
 */
package com.syrotor.lite.measurements.app.connections;

import java.util.Comparator;

final class ConnectionComparator implements Comparator {

    @Override
    public final int compare(Object first, Object second) {
        NetworkConnection connection1 = (NetworkConnection)first;
        NetworkConnection connection2 = (NetworkConnection)second;
        return connection2.getCount() - connection1.getCount();
    }
}
