/*
 * Robolectric tests of crash capture. A Java crash on a new thread must reach the registered crash
 * listeners and then the default handler that was installed before monitoring started. A native
 * crash must leave a crash_json file with the crashing thread's Java frames, an end marker and a
 * signal line, next to a metadata file written by DeviceInfo.
 */
package com.syrotor.lite.measurements.app.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrotor.lite.Monitoring;
import com.syrotor.lite.stubs.StandInHookEngine;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CrashTest {
    private Monitoring start() {
        Monitoring monitoring = new Monitoring(RuntimeEnvironment.getApplication(), new StandInHookEngine());
        monitoring.start();
        return monitoring;
    }

    @Test
    public void javaCrashReachesTheListenersThenThePreviousHandler() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before start(), so monitoring finds it as the previous handler and calls it
        // after its own listeners.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> calls.add("previous " + thread.getId()));
        try {
            Monitoring monitoring = start();
            monitoring.crashes.register((CrashListener) (threadId, e) -> calls.add("listener " + threadId + " " + e.getMessage()));
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            thread.start();
            thread.join();
            // Comparing the exact list checks the order and that nothing else ran: first the
            // listener with the thread id and message, then the previous handler with the same
            // thread id.
            assertEquals(Arrays.asList("listener " + thread.getId() + " boom", "previous " + thread.getId()), calls);
        } finally {
            // Restores the handler that was there before, so later tests in the same JVM see it
            // unchanged.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void nativeCrashWritesTheThreadsJavaStack() throws Exception {
        Monitoring monitoring = start();
        // doCrash runs inside this lambda on its own thread, so that thread's Java stack includes
        // the lambda and this test class.
        Thread crasher = new Thread(() -> monitoring.nativeCrashes.doCrash(), "crasher");
        crasher.start();
        crasher.join();

        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), monitoring.nativeCrashes.folderName());
        List<String> lines = Files.readAllLines(new File(folder, "crash_json").toPath());
        // The file has exactly three lines: the frames as a JSON array, the end marker, and a line
        // starting with the signal.
        assertEquals(3, lines.size());
        JSONArray frames = new JSONArray(lines.get(0));
        // Frames are written as class::method, so the lambda is found under CrashTest's name.
        assertTrue(frames.toString(), frames.toString().contains(CrashTest.class.getName() + "::lambda$nativeCrash"));
        assertEquals("-----endofcrash-------", lines.get(1));
        assertTrue(lines.get(2), lines.get(2).startsWith("signal=SIGSEGV"));
        // The metadata file holds the DeviceInfo snapshot; only its model= part is checked.
        assertTrue(new String(Files.readAllBytes(new File(folder, "metadata").toPath())).contains("model="));
    }
}
