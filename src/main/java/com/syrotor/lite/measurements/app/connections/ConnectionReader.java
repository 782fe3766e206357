/*
 * Parses every line of the kernel's TCP tables into NetworkConnection objects for all processes,
 * keeping the uid column as text on each connection.
 */
package com.syrotor.lite.measurements.app.connections;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads the TCP connections of all processes from /proc/net/tcp and /proc/net/tcp6.
 */
final class ConnectionReader {
    private static final String[] files = new String[]{"/proc/net/tcp", "/proc/net/tcp6"};

    /**
     * @return one NetworkConnection a line, or null when the files can't be read
     */
    final ArrayList read() {
        ArrayList connections = new ArrayList();
        // Both files are read in turn into one list; an IOException on either returns null and
        // drops what the other file gave.
        for (String file : files) {
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                // The first line names the columns.
                reader.readLine();
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    // sl local_address rem_address st tx_queue:rx_queue tr:tm->when retrnsmt uid ...
                    String[] columns = line.trim().split("\\s+");
                    String local = columns[1];
                    // The local address ends in a colon and the port in hex, so "0100007F:1F90"
                    // gives port 8080.
                    int localPort = Integer.parseInt(local.substring(local.indexOf(':') + 1), 16);
                    // The stored address is the remote one, column 2, reduced to IPv4 text.
                    connections.add(new NetworkConnection(columns[7], columns[3], ipv4(columns[2]), localPort));
                }
            } catch (IOException e) {
                return null;
            }
        }
        return connections;
    }

    /**
     * The address is printed as 32-bit words in host (little-endian) order; the last word holds the
     * IPv4 address, also of an IPv4-mapped IPv6 one. Each byte is written as a signed Java byte.
     */
    static String ipv4(String addressAndPort) {
        String hex = addressAndPort.substring(0, addressAndPort.indexOf(':'));
        // The last 8 hex digits are the final 32-bit word; for "0100007F:1F90" the word is
        // 0x0100007F, and its bytes from low to high print as 127.0.0.1.
        long word = Long.parseLong(hex.substring(hex.length() - 8), 16);
        // A byte above 0x7F prints negative, so C0 shows as -64.
        return (byte) word + "." + (byte) (word >> 8) + "." + (byte) (word >> 16) + "." + (byte) (word >> 24);
    }
}
