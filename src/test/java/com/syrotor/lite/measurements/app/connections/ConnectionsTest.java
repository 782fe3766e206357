/*
 * Robolectric tests of the connections source. Each test starts Monitoring with a long automatic
 * check interval, runs checks by hand while switching the process uid, and collects
 * TooManyConnectionsEvent reports through a listener. Loopback sockets held by this JVM's uid make
 * checks non-empty, and uid 54321 makes them empty. One report covers a window set through config
 * to about one second, and it arrives once a later check closes that window.
 */
package com.syrotor.lite.measurements.app.connections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.syrotor.lite.Monitoring;
import com.syrotor.lite.stubs.StandInHookEngine;
import com.sun.security.auth.module.UnixSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest {
    private final List<TooManyConnectionsEvent> events = new CopyOnWriteArrayList<>();
    private final Monitoring monitoring = new Monitoring(RuntimeEnvironment.getApplication(), new StandInHookEngine());
    private final InetAddress loopback = InetAddress.getLoopbackAddress();

    private void start() {
        // The test runs the checks itself, over windows of one second.
        monitoring.system.config().set("network_connections_check_interval_key", 3600);
        monitoring.system.config().set("network_connections_measure_uptime", 1);
        monitoring.start();
        // Registered after start(), so only reports from checks run by the test are collected.
        monitoring.connections.register((TooManyConnectionsListener) events::add);
    }

    @Test
    public void reportsTheAppsConnectionsOncePerWindow() throws Exception {
        start();

        // This uid owns none of the JVM's sockets, so all three checks are empty and no report is
        // expected.
        ShadowProcess.setUid(54321);
        runWindow(monitoring.connections);
        assertTrue("checks without connections of the app", events.isEmpty());

        // The uid that owns this JVM's sockets.
        ShadowProcess.setUid((int) new UnixSystem().getUid());
        // A backlog of 10 lets both clients connect before accept(); the two clients and the two
        // accepted sockets all belong to this uid.
        try (ServerSocket server = new ServerSocket(0, 10, loopback);
             Socket first = new Socket(loopback, server.getLocalPort());
             Socket second = new Socket(loopback, server.getLocalPort());
             Socket accepted = server.accept();
             Socket acceptedToo = server.accept()) {
            // A second source over the same files dir, checking alongside, finds the first one's
            // marker of this window.
            NetworkConnectionsSource again = new NetworkConnectionsSource(monitoring.system, monitoring.hostingApp);
            again.register((TooManyConnectionsListener) events::add);
            runWindow(monitoring.connections, again);
            assertEquals(1, events.size());
            TooManyConnectionsEvent event = events.get(0);
            // Every check counted in the reported window saw this uid's sockets, so the non-empty
            // count equals the total.
            assertEquals(3, event.nonEmptyChecks);
            assertEquals(3, event.totalChecks);
            // Both accepted sockets share the server's local port: twice in each of the 3 checks.
            NetworkConnection atServer = find(event, server.getLocalPort());
            assertEquals(6, atServer.getCount());
            // The address is the IPv4 dotted form that is read for the local end.
            assertEquals("127.0.0.1", atServer.getAddress());
            // Each client socket has its own local port and shows up once in each of the 3 checks.
            assertEquals(3, find(event, first.getLocalPort()).getCount());
            assertEquals(3, find(event, second.getLocalPort()).getCount());
            // Connections are ordered by count, highest first, so the server port with 6 comes
            // before the clients with 3.
            for (int i = 1; i < event.connections.size(); i++) {
                assertTrue(((NetworkConnection) event.connections.get(i)).getCount()
                        <= ((NetworkConnection) event.connections.get(i - 1)).getCount());
            }
        }
    }

    @Test
    public void aWindowSpentMostlyInTheBackgroundTakesTheBackgroundLimit() throws Exception {
        // Set before start() so the lower background limit is in place before any check runs.
        monitoring.system.config().set("max_network_connections_background", 30);
        start();
        // setup() takes the activity through create, start and resume, which puts the app in the
        // foreground.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Pausing and stopping send the app to the background for most of the next window.
        activity.pause().stop();
        // An empty check closes the window that the activity's start fell into.
        ShadowProcess.setUid(54321);
        // Waiting more than one second moves the next check into a new window.
        Thread.sleep(1100);
        monitoring.connections.execute();
        try (ServerSocket server = new ServerSocket(0, 10, loopback);
             Socket client = new Socket(loopback, server.getLocalPort())) {
            // Only this check runs as the socket owner's uid, so only this one finds connections.
            ShadowProcess.setUid((int) new UnixSystem().getUid());
            monitoring.connections.execute();
            ShadowProcess.setUid(54321);
            // Another empty check in the same background window.
            monitoring.connections.execute();
            Thread.sleep(1100);
            // After the wait, restart brings the app back to the foreground; the following check
            // then falls in a new window and closes the background one.
            activity.restart();
            monitoring.connections.execute();
        }
        // One check of three found connections: under the foreground limit, over the background one.
        assertEquals(1, events.size());
    }

    @Test
    public void addressesAreSignedBytesOfTheLastWord() {
        // Eight hex digits of FF become four bytes of 0xFF, printed as signed Java bytes, so each
        // reads -1 instead of 255; the port after the colon is ignored.
        assertEquals("-1.-1.-1.-1", ConnectionReader.ipv4("FFFFFFFF:0050"));
        // Only the last eight hex digits are used: 0100007F, read byte by byte from the end, gives
        // 7F, 00, 00, 01, which is 127.0.0.1.
        assertEquals("127.0.0.1", ConnectionReader.ipv4("0000000000000000FFFF00000100007F:1F90"));
    }

    /**
     * Runs three rounds of checks on every given source; the sleep before the third round goes
     * past the one-second window, so that round falls in the next window.
     */
    private static void runWindow(NetworkConnectionsSource... sources) throws InterruptedException {
        for (int check = 0; check < 3; check++) {
            if (check == 2) {
                Thread.sleep(1100);
            }
            for (NetworkConnectionsSource source : sources) {
                source.execute();
            }
        }
    }

    /**
     * Returns the reported connection with the given local port, or fails the test with the whole
     * event in the message.
     */
    private static NetworkConnection find(TooManyConnectionsEvent event, int localPort) {
        for (Object connection : event.connections) {
            if (((NetworkConnection) connection).getLocalPort() == localPort) {
                return (NetworkConnection) connection;
            }
        }
        throw new AssertionError("no connection at port " + localPort + " in " + event);
    }
}
