/*
 * Interface through which the library redirects methods at runtime. backupMethod and hookMethod
 * take the same target class, method name, hook class and hook method name, so a backup and its
 * hook describe one redirection. isSupported and requiresPreload tell callers what the engine can
 * do.
 */
package com.syrotor.lite.system.interception;

import java.lang.reflect.Method;

/**
 * ART method hooking, handed in by the app.
 */
public interface HookEngine {
    boolean isSupported();

    boolean requiresPreload();

    void preload(Class type);

    /**
     * @return the original method, callable after the hook is in place
     */
    Method backupMethod(Class type, String name, Class hookType, String hookName) throws Exception;

    /**
     * Makes calls of type.name go to the static hookType.hookName, which takes the receiver first.
     */
    void hookMethod(Class type, String name, Class hookType, String hookName) throws Exception;
}
