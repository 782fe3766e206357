/*
 * Holds one parsed /proc/net/tcp row plus two counters that a checker updates: how many checks saw
 * the connection and the index of the latest of them. Equality and hash use only the local port,
 * so in a set or map two rows with the same port merge into one entry whatever their uid, state or
 * address.
 */
package com.syrotor.lite.measurements.app.connections;

/**
 * One TCP connection as /proc/net/tcp shows it. Connections are equal when their local port is.
 */
public final class NetworkConnection {
    final String uid;
    final String state;
    final String address;
    private final int localPort;
    /**
     * Starts at 1, since a connection is made from the line that first saw it.
     */
    private int count = 1;
    private int batchIndex;

    NetworkConnection(String uid, String state, String address, int localPort) {
        this.uid = uid;
        this.state = state;
        this.address = address;
        this.localPort = localPort;
    }

    public int getLocalPort() {
        return localPort;
    }

    public String getAddress() {
        return address;
    }

    /**
     * @return how often the connection was seen
     */
    public int getCount() {
        return count;
    }

    void setCount(int count) {
        this.count = count;
    }

    void incrementCount() {
        count++;
    }

    /**
     * @return the index of the last check that saw the connection
     */
    public int getBatchIndex() {
        return batchIndex;
    }

    void setBatchIndex(int batchIndex) {
        this.batchIndex = batchIndex;
    }

    @Override
    public boolean equals(Object other) {
        // Uid, state, address and the counters play no part, so an entry from an earlier check
        // equals a new row on the same port.
        return other instanceof NetworkConnection && ((NetworkConnection) other).localPort == localPort;
    }

    @Override
    public int hashCode() {
        return localPort;
    }

    @Override
    public String toString() {
        return "port " + localPort + " to " + address + " seen " + count + "x";
    }
}
