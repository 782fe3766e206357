package com.syrotor.lite.usage.persist;

final class ForegroundTimeSaver implements Runnable {
    private UsageSensor owner;

    ForegroundTimeSaver(UsageSensor usage) {
        this.owner = usage;
    }

    @Override
    public final void run() {
        // Store failures are swallowed, so run() passes no Exception on to its caller.
        try {
            long now = this.owner.system.now();
            this.owner.system.store().editor().putLong("LAST_TIME_FORGROUND", now);
        } catch (Exception e) {
        }
    }

}
