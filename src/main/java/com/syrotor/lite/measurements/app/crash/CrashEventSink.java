/*
 * Turns a list of frame strings into JSON array text, in the list's order, for the native crash
 * source to write into crash_json.
 */
package com.syrotor.lite.measurements.app.crash;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * Formats the Java stack of a native crash for the crash_json file.
 */
public class CrashEventSink {
    /**
     * @param frames the frames as text, innermost first
     * @return a JSON array of the frames
     */
    public String toJson(ArrayList frames) {
        return new JSONArray(frames).toString();
    }
}
