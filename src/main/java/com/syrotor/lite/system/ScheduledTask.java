/*
 * Job with a single method that Scheduler calls repeatedly on its background thread.
 */
package com.syrotor.lite.system;

/**
 * Work that the scheduler runs again and again.
 */
public interface ScheduledTask {
    void execute();
}
