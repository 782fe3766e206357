/*
 * Builds the library's parts in two steps. The constructor makes the shared SystemContext, the
 * HostingApplication (which at once starts following activity lifecycles) and the HostingDevice;
 * start() then builds each source on top of them. Every source gets the same system and
 * hostingApp, so they share one config, one event queue and one foreground monitor. Until start()
 * runs, the source fields and usage are null.
 */
package com.syrotor.lite;

import android.app.Application;

import com.syrotor.lite.measurements.app.HostingApplication;
import com.syrotor.lite.measurements.app.connections.NetworkConnectionsSource;
import com.syrotor.lite.measurements.app.crash.CrashEventSink;
import com.syrotor.lite.measurements.app.crash.CrashHandler;
import com.syrotor.lite.measurements.app.crash.NativeCrashSource;
import com.syrotor.lite.measurements.app.messages.MessagesSource;
import com.syrotor.lite.measurements.device.HostingDevice;
import com.syrotor.lite.sensors.Sensor;
import com.syrotor.lite.system.SystemContext;
import com.syrotor.lite.system.interception.HookEngine;
import com.syrotor.lite.usage.persist.UsageMeasurementFactory;

/**
 * The library's start. The app builds it with its Application and HookEngine, may change
 * system.config(), then calls start() and registers its listeners on the sources. The events that
 * the sensors send wait in system.events() until the app flushes them.
 */
public final class Monitoring {
    public final SystemContext system;
    public final HostingApplication hostingApp;
    public final HostingDevice device;
    /**
     * Null until start(); each call of start() replaces these sources with new ones.
     */
    public NetworkConnectionsSource connections;
    public CrashHandler crashes;
    public NativeCrashSource nativeCrashes;
    public MessagesSource messages;
    /**
     * The usage sensor, or null when its factory says it is not enabled or not available.
     */
    public Sensor usage;

    public Monitoring(Application application, HookEngine hookEngine) {
        system = new SystemContext(application, hookEngine);
        hostingApp = new HostingApplication(application);
        device = new HostingDevice();
    }

    public void start() {
        connections = new NetworkConnectionsSource(system, hostingApp);
        crashes = new CrashHandler(system);
        nativeCrashes = new NativeCrashSource(system, hostingApp, device);
        // The native crash source formats its reports with the first sink registered on it.
        nativeCrashes.register(new CrashEventSink());
        messages = new MessagesSource(system, hostingApp);
        // Both answers from the factory must be true for a sensor to be made; otherwise usage
        // stays null.
        UsageMeasurementFactory usageFactory = new UsageMeasurementFactory(system, device, hostingApp);
        if (usageFactory.isEnabled() && usageFactory.isAvailable()) {
            usage = usageFactory.createSensor();
        }
    }
}
