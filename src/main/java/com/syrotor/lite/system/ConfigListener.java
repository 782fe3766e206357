/*
 * Callback that Config.set calls each time the key it was registered under changes.
 */
package com.syrotor.lite.system;

public interface ConfigListener {
    /**
     * @param value the new value, as a string
     */
    void onConfigChanged(Object value);
}
