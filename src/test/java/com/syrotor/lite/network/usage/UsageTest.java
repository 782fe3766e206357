/*
 * Robolectric tests of the usage sensor. Kind-0 reports carry the bytes since a baseline stored in
 * preferences under LAST_NETWORK_RX and LAST_NETWORK_TX. Kind-1 reports follow activity lifecycle
 * changes. No sensor is built when it is switched off in config. UidTrafficStats sets the uid's
 * byte counters, and reports are read by flushing the outbox.
 */
package com.syrotor.lite.network.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.syrotor.lite.Monitoring;
import com.syrotor.lite.measurements.app.HostingApplication;
import com.syrotor.lite.measurements.app.usage.NetworkStats;
import com.syrotor.lite.stubs.StandInHookEngine;
import com.syrotor.lite.stubs.UidTrafficStats;
import com.syrotor.lite.system.Storage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class UsageTest {
    private final Monitoring monitoring = new Monitoring(RuntimeEnvironment.getApplication(), new StandInHookEngine());

    /**
     * Flushing empties the outbox, so events of the other kind taken out here are dropped.
     */
    private List<UsageEvent> flush(int kind) {
        List<UsageEvent> events = new ArrayList<>();
        for (Object event : monitoring.system.events().flush()) {
            if (((UsageEvent) event).kind == kind) {
                events.add((UsageEvent) event);
            }
        }
        return events;
    }

    /**
     * Retries up to 100 times with 50 ms pauses, about five seconds, then asserts; this is for
     * work done on other threads.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void sendsTheTrafficSinceTheBaselineAndMovesIt() throws Exception {
        // The counters set before start() become the first baseline.
        UidTrafficStats.setUidBytes(1000, 500);
        monitoring.start();
        UsageSensor sensor = (UsageSensor) monitoring.usage;
        Storage.Preferences preferences = monitoring.system.storage().preferences();
        // The poller takes the first baseline.
        await(() -> preferences.getLong("LAST_NETWORK_RX", 0) == 1000);

        UidTrafficStats.setUidBytes(21000, 5500);
        // The counters rose by 20000 received and 5000 sent bytes; one execute() sends the
        // difference and stores the new counters as the baseline.
        sensor.execute();
        await(() -> preferences.getLong("LAST_NETWORK_RX", 0) == 21000);
        assertEquals(5500, preferences.getLong("LAST_NETWORK_TX", 0));
        // A second run with unchanged counters; only one kind-0 event, the one with 20000 and 5000
        // bytes, is still expected below.
        sensor.execute();

        List<UsageEvent> events = flush(0);
        assertEquals(1, events.size());
        // 21000 - 1000 received bytes and 5500 - 500 sent bytes.
        assertEquals(20000, events.get(0).network.rxBytes());
        assertEquals(5000, events.get(0).network.txBytes());
    }

    @Test
    public void aFailedBaselineReadLeavesTheLockFree() throws Exception {
        UidTrafficStats.setUidBytes(1000, 500);
        AtomicInteger reads = new AtomicInteger();
        // Anonymous subclass whose first networkStats() call returns null and whose later calls
        // return the real reader.
        HostingApplication hostingApp = new HostingApplication(RuntimeEnvironment.getApplication()) {
            @Override
            public NetworkStats networkStats() {
                // The poller reads first, and its read fails.
                return reads.getAndIncrement() == 0 ? null : super.networkStats();
            }
        };
        UsageSensor sensor = new UsageSensor(hostingApp, monitoring.system, monitoring.device);

        List<UsageEvent> events = new ArrayList<>();
        // Each attempt runs the sensor and keeps any kind-0 events, until one appears; one can
        // appear only if the failed read left the lock free.
        await(() -> {
            sensor.execute();
            events.addAll(flush(0));
            return !events.isEmpty();
        });
        // The full counter of 1000 is reported, so the difference was taken against a baseline of
        // 0.
        assertEquals(1000, events.get(0).network.rxBytes());
    }

    @Test
    public void sendsTheActiveIntervalWhenTheAppLeavesTheForeground() throws Exception {
        monitoring.start();
        // PostStartupInitializer registers the sensor on its own thread.
        Thread.sleep(300);
        // setup() takes the activity through to resumed, which puts the app in the foreground.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // The app stays in the foreground for at least 0.2 s, the lower bound checked below.
        Thread.sleep(200);
        activity.pause().stop();

        // Resuming changed the zone, stopping went to the background, flushing came last.
        List<UsageEvent> events = flush(1);
        assertEquals(3, events.size());
        // The background event's active interval covers at least the 200 ms slept while in the
        // foreground.
        assertTrue(events.get(1).activeInterval >= 0.2);
        // The event produced at flush carries an active interval of exactly 0.
        assertEquals(0, events.get(2).activeInterval, 0);
    }

    @Test
    public void isUnavailableWhenSwitchedOff() {
        // Set before start(), so no usage sensor is built and the usage field stays null.
        monitoring.system.config().set("usage_sensor", false);
        monitoring.start();
        assertNull(monitoring.usage);
    }
}
