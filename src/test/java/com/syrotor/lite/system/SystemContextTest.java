package com.syrotor.lite.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrotor.lite.base.NamedLock;
import com.syrotor.lite.base.SdkException;
import com.syrotor.lite.stubs.StandInHookEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SystemContextTest {
    /**
     * JUnit creates a new instance per test method, so each test gets a fresh SystemContext.
     */
    private final SystemContext system = new SystemContext(RuntimeEnvironment.getApplication(), new StandInHookEngine());

    @Test
    public void configKeepsStringsAndRefusesUnknownKeys() {
        assertEquals(300, system.config().getInt("network_connections_measure_uptime"));
        List<Object> heard = new CopyOnWriteArrayList<>();
        system.config().addListener("activate_stacktrace_polling", heard::add);
        system.config().set("activate_stacktrace_polling", Boolean.TRUE);
        // The listener hears the string "true" for a Boolean set, yet getBoolean still reads it as
        // true.
        assertEquals(List.of("true"), heard);
        assertTrue(system.config().getBoolean("activate_stacktrace_polling"));
        try {
            system.config().getLong("no_such_key");
            throw new AssertionError("no SdkException");
        } catch (SdkException expected) {
        }
    }

    @Test
    public void schedulerRepeatsUntilCancelled() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        ScheduledTask task = runs::incrementAndGet;
        system.scheduler().schedule(task, 1);
        Thread.sleep(2500);
        system.scheduler().cancel(task);
        // Period 1 and a 2.5 s wait giving two runs means the first run comes one period late,
        // near 1 s and 2 s.
        assertEquals(2, runs.get());
        Thread.sleep(1200);
        // No new run through another full period, so cancel stopped the repeats.
        assertEquals(2, runs.get());
    }

    @Test
    public void namedLocksOfOneNameAreOneLock() {
        NamedLock lock = system.namedLock("process", "/syrotor/network");
        assertTrue(lock.tryLock());
        // Same kind and name share one lock, so this fails even on the holding thread.
        assertFalse(system.namedLock("process", "/syrotor/network").tryLock());
        assertTrue(system.namedLock("process", "/other").tryLock());
        lock.unlock();
        assertTrue(system.namedLock("process", "/syrotor/network").tryLock());
    }
}
