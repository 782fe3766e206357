/*
 * Loads a native library by name and drops a leading "lib" first, so "libcrashreports" and
 * "crashreports" load the same library.
 */
package com.syrotor.lite.system;

public final class NativeLoader {
    /**
     * @param name the library's file name without its suffix, e.g. libcrashreports
     */
    public void loadLibrary(String name) {
        System.loadLibrary(name.startsWith("lib") ? name.substring(3) : name);
    }
}
