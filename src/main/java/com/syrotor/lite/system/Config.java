/*
 * Loads default settings from a classpath resource when constructed, and returns them parsed as
 * int, long or boolean. set() replaces a value and then calls every listener registered for that
 * key. Values are always kept as strings, so set(key, 3600) stores "3600" and getInt(key) then
 * returns 3600.
 */
package com.syrotor.lite.system;

import com.syrotor.lite.base.SdkException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Settings kept as strings, starting from the defaults in config.properties. A key that is not
 * there throws SdkException.
 */
public final class Config {
    private final Properties values = new Properties();
    private final Map listeners = new ConcurrentHashMap();

    Config() {
        try (InputStream in = Config.class.getResourceAsStream("config.properties")) {
            values.load(in);
        } catch (IOException e) {
            // Only an IOException during loading becomes SdkException; other failures pass through
            // unchanged.
            throw new SdkException("Can't read the config defaults: " + e);
        }
    }

    private String get(String key) {
        String value = values.getProperty(key);
        if (value == null) {
            throw new SdkException("No config value for " + key);
        }
        return value;
    }

    public int getInt(String key) {
        // A value that is not a number throws NumberFormatException, not SdkException.
        return Integer.parseInt(get(key));
    }

    public long getLong(String key) {
        return Long.parseLong(get(key));
    }

    public boolean getBoolean(String key) {
        // parseBoolean returns true only for a case-insensitive "true"; any other text, such as
        // "1" or "yes", reads as false and does not throw.
        return Boolean.parseBoolean(get(key));
    }

    public void set(String key, Object value) {
        String text = String.valueOf(value);
        values.setProperty(key, text);
        // Listeners run on the caller's thread after the new value is stored, so a listener that
        // reads the config sees the new value.
        List keyListeners = (List) listeners.get(key);
        if (keyListeners != null) {
            for (Object listener : keyListeners) {
                ((ConfigListener) listener).onConfigChanged(text);
            }
        }
    }

    public void addListener(String key, ConfigListener listener) {
        // putIfAbsent makes concurrent first registrations for one key share one list, and the
        // copy-on-write list lets set() iterate while listeners are being added.
        listeners.putIfAbsent(key, new CopyOnWriteArrayList());
        ((List) listeners.get(key)).add(listener);
    }
}
