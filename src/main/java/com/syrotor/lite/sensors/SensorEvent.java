package com.syrotor.lite.sensors;

/**
 * Marks what a sensor receives or produces.
 */
public interface SensorEvent {
}
