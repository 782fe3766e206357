/*
 * Shares one permit per name through a static map, so locks with the same name exclude each other
 * across the whole process; tryLock never waits, and names are never removed from the map.
 */
package com.syrotor.lite.base;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Semaphore;

/**
 * A lock known by its name: every NamedLock made with the same name shares one lock.
 */
public final class NamedLock {
    private static final ConcurrentMap locks = new ConcurrentHashMap();
    private final Semaphore semaphore;

    public NamedLock(String name) {
        // putIfAbsent keeps the first semaphore stored for a name, so two threads building the
        // same name at once still end up with one.
        locks.putIfAbsent(name, new Semaphore(1));
        semaphore = (Semaphore) locks.get(name);
    }

    public boolean tryLock() {
        return semaphore.tryAcquire();
    }

    public void unlock() {
        semaphore.release();
    }
}
