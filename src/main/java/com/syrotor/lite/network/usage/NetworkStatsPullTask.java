/*
 * Runnable whose run() only calls the sensor's execute(), so that execute() can be run by anything
 * that accepts a Runnable.
 */
package com.syrotor.lite.network.usage;

final class NetworkStatsPullTask implements Runnable {
    private final UsageSensor sensor;

    NetworkStatsPullTask(UsageSensor sensor) {
        this.sensor = sensor;
    }

    @Override
    public final void run() {
        sensor.execute();
    }
}
