/*
 * Supplies the "usage" sensor. It always reports itself enabled, and it is available only when the
 * usage_sensor config flag is true. It builds a UsageSensor from the system, device and
 * application given at construction.
 */
package com.syrotor.lite.usage.persist;

import com.syrotor.lite.measurements.app.HostingApplication;
import com.syrotor.lite.measurements.device.HostingDevice;
import com.syrotor.lite.network.usage.UsageSensor;
import com.syrotor.lite.sensors.Sensor;
import com.syrotor.lite.system.SystemContext;
import com.syrotor.lite.usage.SensorFactory;

public final class UsageMeasurementFactory implements SensorFactory {

    private final SystemContext system;
    private final HostingDevice device;
    private final HostingApplication hostingApp;

    public UsageMeasurementFactory(SystemContext system, HostingDevice hostingDevice, HostingApplication hostingApplication) {
        this.system = system;
        this.device = hostingDevice;
        this.hostingApp = hostingApplication;
    }

    @Override
    public final boolean isEnabled() {
        return true;
    }

    @Override
    public final boolean isAvailable() {
        // The flag is read from config on every call, so a changed value is seen at the next check
        // without rebuilding the factory.
        return system.config().getBoolean("usage_sensor");
    }

    @Override
    public final Sensor createSensor() {
        // Each call builds a new UsageSensor that shares the same system, device and app.
        return new UsageSensor(hostingApp, this.system, this.device);
    }

    @Override
    public final String getName() {
        return "usage";
    }

}
