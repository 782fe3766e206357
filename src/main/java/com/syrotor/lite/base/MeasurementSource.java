package com.syrotor.lite.base;

/**
 * Marks a source that measures the hosting app.
 */
public interface MeasurementSource {
}
