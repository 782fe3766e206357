/*
 * Runs a host app under Robolectric against the library and prints what each job delivers. A
 * loopback TCP pair gives the connections check something to find. A started activity puts the app
 * in the foreground while the traffic counters grow. Main-looper messages feed the message timing,
 * and a plain thread and a "native" thread crash on purpose. Monitoring must be built before the
 * activity starts so that its lifecycle callbacks count it, and start() must come before any
 * register call; the events the sensors sent are flushed and printed last.
 */
package com.syrotor.lite.example;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.syrotor.lite.Monitoring;
import com.syrotor.lite.measurements.app.connections.TooManyConnectionsListener;
import com.syrotor.lite.measurements.app.crash.CrashListener;
import com.syrotor.lite.measurements.app.messages.MessagesListener;
import com.syrotor.lite.measurements.app.messages.ProcessedMessage;
import com.syrotor.lite.stubs.StandInHookEngine;
import com.syrotor.lite.stubs.UidTrafficStats;
import com.sun.security.auth.module.UnixSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Plays an app that uses the library, under Robolectric, and prints what each job delivers.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        StandInHookEngine hookEngine = new StandInHookEngine();
        // The app's uid owns this JVM's sockets; the traffic counters start at 1000 bytes each way.
        ShadowProcess.setUid((int) new UnixSystem().getUid());
        // Declared outside the try so that the activity, set up inside it, can be paused and
        // stopped at the end.
        ActivityController<Activity> activity;
        UidTrafficStats.setUidBytes(1000, 1000);

        Monitoring monitoring = new Monitoring(application, hookEngine);
        // Short intervals, so that each job delivers within seconds.
        monitoring.system.config().set("network_connections_check_interval_key", 1);
        monitoring.system.config().set("network_connections_measure_uptime", 2);
        monitoring.system.config().set("USAGE_NETWORK_BYTES_PULL_INTERVAL_SECONDS", 2);

        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Port 0 lets the system pick a free port; the accepted socket keeps both ends of one
        // loopback connection open until the try block closes all three.
        try (ServerSocket server = new ServerSocket(0, 10, loopback);
             Socket client = new Socket(loopback, server.getLocalPort());
             Socket accepted = server.accept()) {
            // The listeners are registered right after start(), because the connections, crashes
            // and messages fields are null before it.
            monitoring.start();
            monitoring.connections.register((TooManyConnectionsListener) event -> System.out.println("Connections: " + event));
            monitoring.crashes.register((CrashListener) (threadId, t) -> System.out.println("Java crash in thread " + threadId + ": " + t));
            monitoring.messages.register(new MessagesListener() {
                public void preMessageSync(Message message, long time) {
                }

                public void postMessageSync(Message message) {
                }

                public void processedMessage(ProcessedMessage message) {
                    System.out.println("Message " + message.getHash() + ": uptime " + message.getBegin() + " to "
                            + message.getEnd() + ", " + message.getStackSamples().size() + " stack samples");
                }

                public void stackNotification(boolean sampling) {
                }
            });
            // Lets the first checks run before the activity is set up and the app turns
            // foreground.
            Thread.sleep(300);
            activity = Robolectric.buildActivity(Activity.class).setup();
            // The scheduler checks the connections every second over a window of two seconds,
            // while the usage sensor pulls the grown counters as the activity is in the foreground.
            UidTrafficStats.setUidBytes(60000, 21000);
            // Three seconds span several one-second checks and a two-second window before the
            // sockets close.
            Thread.sleep(3000);
        }

        // Two runnables and one empty message with what 0 go to the main looper, each batch
        // followed by hookEngine.loop(); the listener above prints those whose timing completes.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> { });
        handler.post(() -> { });
        hookEngine.loop();
        handler.sendEmptyMessage(0);
        hookEngine.loop();

        // The exception is left uncaught, so it reaches the handler chain and the CrashListener
        // prints it; join waits for that before going on.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("example crash");
        });
        thread.start();
        thread.join();

        Thread nativeThread = new Thread(() -> monitoring.nativeCrashes.doCrash(), "native");
        nativeThread.start();
        nativeThread.join();
        // readAllBytes throws if doCrash left no crash_json in that folder, which ends the run
        // with an exception.
        File crashJson = new File(new File(application.getFilesDir(), monitoring.nativeCrashes.folderName()), "crash_json");
        System.out.println("Native crash: " + crashJson + "\n" + new String(Files.readAllBytes(crashJson.toPath())));

        // Stopping the only started activity puts the app back in the background before the queued
        // events are flushed.
        activity.pause().stop();
        for (Object event : monitoring.system.events().flush()) {
            System.out.println("Sent: " + event);
        }
    }
}
