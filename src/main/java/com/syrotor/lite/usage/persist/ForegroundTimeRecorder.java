package com.syrotor.lite.usage.persist;

final class ForegroundTimeRecorder implements Runnable {
    private UsageSensor owner;

    ForegroundTimeRecorder(UsageSensor usage) {
        this.owner = usage;
    }

    @Override
    public final void run() {
        try {
            // Same key as ForegroundTimeSaver, so whichever runs last overwrites the stored time.
            owner.system.store().editor().putLong("LAST_TIME_FORGROUND", owner.system.now());
        } catch (Exception e) {
        }
    }
}
