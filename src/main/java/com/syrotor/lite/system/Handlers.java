/*
 * Keeps one UsageHandler per type name in a concurrent map; registering the same type again
 * replaces its earlier handler.
 */
package com.syrotor.lite.system;

import com.syrotor.lite.handlers.usage.UsageHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The handlers of the library's event types, by type name.
 */
public final class Handlers {
    private final Map handlers = new ConcurrentHashMap();

    public void register(String type, UsageHandler handler) {
        handlers.put(type, handler);
    }
}
