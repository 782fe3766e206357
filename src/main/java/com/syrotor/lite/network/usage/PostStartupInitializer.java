/*
 * When run, registers the sensor twice with the hosting app's foreground monitor, once as a
 * foreground listener and once as a zone listener, reaching the monitor through the sensor's
 * public hostingApp field.
 */
package com.syrotor.lite.network.usage;

/**
 * Lets the sensor hear when the app goes to the foreground or the background and when its zone
 * changes.
 */
final class PostStartupInitializer implements Runnable {
    private final UsageSensor sensor;

    PostStartupInitializer(UsageSensor sensor) {
        this.sensor = sensor;
    }

    @Override
    public final void run() {
        sensor.hostingApp.foregroundMonitor().register(sensor);
        sensor.hostingApp.foregroundMonitor().registerZoneListener(sensor);
    }
}
