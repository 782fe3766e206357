/*
 * Told once when the first activity starts and once when the last one stops.
 */
package com.syrotor.lite.measurements.app.ui;

public interface ForegroundListener {
    void onForeground();

    void onBackground();
}
