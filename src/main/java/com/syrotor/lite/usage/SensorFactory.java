/*
 * Lets callers check whether a kind of sensor is switched on and available before building it.
 */
package com.syrotor.lite.usage;

import com.syrotor.lite.sensors.Sensor;

public interface SensorFactory {
    boolean isEnabled();

    boolean isAvailable();

    Sensor createSensor();

    String getName();
}
