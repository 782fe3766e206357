/*
 * Base class for sensors. It keeps the hosting app, the shared system services and the device
 * given at construction. Each subclass decides how to handle incoming events and results.
 */
package com.syrotor.lite.sensors;

import com.syrotor.lite.measurements.app.HostingApplication;
import com.syrotor.lite.measurements.device.HostingDevice;
import com.syrotor.lite.system.SystemContext;

/**
 * A measurement that follows the app over time; its helpers reach the shared services through the
 * public fields.
 */
public abstract class Sensor {
    /**
     * Public and final, so helper runnables such as PostStartupInitializer can reach the app's
     * foreground monitor through the sensor.
     */
    public final HostingApplication hostingApp;
    public final SystemContext system;
    public final HostingDevice device;

    protected Sensor(HostingApplication hostingApp, SystemContext system, HostingDevice device) {
        this.hostingApp = hostingApp;
        this.system = system;
        this.device = device;
    }

    /**
     * Called for events that reach the sensor; its counterpart below handles results.
     */
    public abstract void onEventReceived(SensorEvent event);

    public abstract void onResultReceived(SensorEvent event);
}
