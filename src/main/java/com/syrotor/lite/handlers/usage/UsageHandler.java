/*
 * Stores the SystemContext passed to it and has no other members.
 */
package com.syrotor.lite.handlers.usage;

import com.syrotor.lite.system.SystemContext;

/**
 * The handler of the "usage" event type.
 */
public final class UsageHandler {
    private final SystemContext system;

    public UsageHandler(SystemContext system) {
        this.system = system;
    }
}
