/*
 * inNext is cleared after every check, so a check sees only what set it since the previous tick;
 * an issue is reported only while interception is active, and the tick itself never fails.
 */
package com.syrotor.lite.measurements.app.messages;

import com.syrotor.lite.system.ScheduledTask;

/**
 * Checks on each tick that main-thread messages still pass through the hook.
 */
final class MessagesTimerTask implements ScheduledTask {
    private final MessagesSource source;

    MessagesTimerTask(MessagesSource source) {
        this.source = source;
    }

    @Override
    public final void execute() {
        if (source.interceptionActive && !source.inNext) {
            source.system.reportIssue("Interception", "no main-thread message passed the hook since the last check");
        }
        source.inNext = false;
    }
}
