/*
 * Creates one DeviceInfo together with the object; deviceInfo() and metadata() both return that
 * same instance.
 */
package com.syrotor.lite.measurements.device;

/**
 * The device that the app runs on.
 */
public class HostingDevice {
    private final DeviceInfo deviceInfo = new DeviceInfo();

    public DeviceInfo deviceInfo() {
        return deviceInfo;
    }

    /**
     * The device information as it goes beside a crash report.
     */
    public DeviceInfo metadata() {
        return deviceInfo;
    }
}
