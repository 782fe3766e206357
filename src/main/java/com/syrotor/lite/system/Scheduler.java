/*
 * Keeps one repeating future per task in a map keyed by the task, all on a single daemon thread.
 * Each run is wrapped so that an error it throws is logged through SystemContext.reportError.
 */
package com.syrotor.lite.system;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs each scheduled task every so many seconds on one background thread. Scheduling a task
 * again replaces its earlier schedule.
 */
public final class Scheduler {
    private final SystemContext system;
    private final Map futures = new ConcurrentHashMap();
    /**
     * A daemon thread never keeps the JVM alive. With only one thread, tasks never run at the same
     * time, and a slow task delays the others.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Scheduler");
        thread.setDaemon(true);
        return thread;
    });

    Scheduler(SystemContext system) {
        this.system = system;
    }

    public void schedule(ScheduledTask task, int seconds) {
        // Cancelling first leaves only the new schedule. For example, schedule(t, 60) followed by
        // schedule(t, 3600) runs t once an hour, with the first run one full period after the
        // call.
        cancel(task);
        // A task that throws would stop its schedule, so failures are reported here instead.
        futures.put(task, executor.scheduleAtFixedRate(() -> {
            try {
                task.execute();
            } catch (Throwable t) {
                system.reportError("Scheduled task failed: " + task, t);
            }
        }, seconds, seconds, TimeUnit.SECONDS));
    }

    public void cancel(ScheduledTask task) {
        Future future = (Future) futures.remove(task);
        if (future != null) {
            // Passing false lets a run that is already under way finish; only later runs are
            // dropped.
            future.cancel(false);
        }
    }
}
