/*
 * backupMethod ignores its arguments and always returns MessageQueue.next; loop() needs hookMethod
 * to have stored the replacement first.
 */
package com.syrotor.lite.stubs;

import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import com.syrotor.lite.system.interception.HookEngine;

import java.lang.reflect.Method;

/**
 * Stand-in for the app's ART method hooking, which can't run in a JVM. It only records the
 * replacement of MessageQueue.next(); loop() then plays the hooked main looper.
 */
public final class StandInHookEngine implements HookEngine {
    private Method replacement;

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean requiresPreload() {
        return false;
    }

    @Override
    public void preload(Class type) {
    }

    @Override
    public Method backupMethod(Class type, String name, Class hookType, String hookName) throws Exception {
        return MessageQueue.class.getDeclaredMethod("next");
    }

    @Override
    public void hookMethod(Class type, String name, Class hookType, String hookName) throws Exception {
        replacement = hookType.getDeclaredMethod(hookName, Object.class);
    }

    /**
     * Takes each main-thread message that is due through the replacement of next(), as a hooked
     * looper would, and dispatches it. Runs on the main thread.
     */
    public void loop() throws Exception {
        MessageQueue queue = Looper.getMainLooper().getQueue();
        while (!queue.isIdle()) {
            Message message = (Message) replacement.invoke(null, queue);
            message.getTarget().dispatchMessage(message);
        }
    }
}
