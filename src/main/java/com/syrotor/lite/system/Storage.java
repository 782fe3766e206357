/*
 * Wraps the app's private shared preferences file named syrotor_lite. One Preferences object is
 * made at construction and offers only reads and writes of long values.
 */
package com.syrotor.lite.system;

import android.content.Context;
import android.content.SharedPreferences;

public final class Storage {
    private final Preferences preferences;

    Storage(Context context) {
        preferences = new Preferences(context.getSharedPreferences("syrotor_lite", Context.MODE_PRIVATE));
    }

    public Preferences preferences() {
        return preferences;
    }

    /**
     * The library's values that outlive the process.
     */
    public static final class Preferences {
        private final SharedPreferences shared;

        Preferences(SharedPreferences shared) {
            this.shared = shared;
        }

        public long getLong(String key, long defaultValue) {
            // If the key holds a value of another type, SharedPreferences throws
            // ClassCastException instead of returning the default.
            return shared.getLong(key, defaultValue);
        }

        public void putLong(String key, long value) {
            // apply() changes the value in memory at once and writes it to disk in the background,
            // so a read right after sees the value, but a process crash can lose it.
            shared.edit().putLong(key, value).apply();
        }
    }
}
