/*
 * Robolectric test of main-thread message timing. A listener records each message's hash before
 * dispatch, its what after dispatch, and its begin, end and count of matching stack samples once
 * it is processed. Three messages are posted, and the last one sleeps for 600 ms. After the main
 * looper has been driven through the engine, the test waits for all processed reports and expects
 * the slow message to have stack samples that mention this test.
 */
package com.syrotor.lite.measurements.app.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.syrotor.lite.Monitoring;
import com.syrotor.lite.stubs.StandInHookEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * The what of the message whose handler sleeps; it is also the last of the three posted.
     */
    private static final int slow = 3;
    private final List<Integer> pre = new CopyOnWriteArrayList<>();
    private final List<Integer> post = new CopyOnWriteArrayList<>();
    /** Hash to begin, end and number of stack samples that mention this test. */
    private final Map<Integer, long[]> processed = new ConcurrentHashMap<>();

    @Test
    public void timesEachMainThreadMessageAndSamplesSlowOnes() throws Exception {
        StandInHookEngine engine = new StandInHookEngine();
        Monitoring monitoring = new Monitoring(RuntimeEnvironment.getApplication(), engine);
        monitoring.start();
        monitoring.messages.register(new MessagesListener() {
            public void preMessageSync(Message message, long time) {
                // Records the hash because the test later matches it against the hashes taken when
                // the messages were sent.
                pre.add(message.hashCode());
            }

            public void postMessageSync(Message message) {
                post.add(message.what);
            }

            public void processedMessage(ProcessedMessage message) {
                long samples = 0;
                for (Object sample : message.getStackSamples()) {
                    // Counts only the samples whose frames name this test class, which means
                    // samples taken while this test's handler code was running.
                    samples += Arrays.toString((StackTraceElement[]) sample).contains(MessagesTest.class.getName()) ? 1 : 0;
                }
                processed.put(message.getHash(), new long[]{message.getBegin(), message.getEnd(), samples});
            }

            public void stackNotification(boolean sampling) {
            }
        });
        // Polling comes on through the config listener.
        monitoring.system.config().set("activate_stacktrace_polling", true);

        Handler handler = new Handler(Looper.getMainLooper(), message -> {
            if (message.what == slow) {
                try {
                    // Long enough that the test expects at least one stack sample taken during
                    // this message.
                    Thread.sleep(600);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            return true;
        });
        List<Integer> hashes = new ArrayList<>();
        for (int what = 1; what <= slow; what++) {
            Message message = handler.obtainMessage(what);
            // The hash is taken from the same Message object that is sent, so it matches what the
            // listener records.
            hashes.add(message.hashCode());
            handler.sendMessage(message);
        }
        engine.loop();
        // The main thread's next call of next() ends the last message.
        handler.sendEmptyMessage(0);
        engine.loop();

        // Tries up to 100 times with 50 ms pauses, about five seconds, because the processed
        // reports may arrive on another thread.
        for (int i = 0; i < 100 && !processed.keySet().containsAll(hashes); i++) {
            Thread.sleep(50);
        }
        for (Integer hash : hashes) {
            assertTrue(pre.contains(hash));
            long[] timing = processed.get(hash);
            // For every message, the end time is never earlier than the begin time.
            assertTrue(timing[1] >= timing[0]);
        }
        // post records what values, so the check is against 1, 2 and the slow value 3.
        assertTrue(post.containsAll(Arrays.asList(1, 2, slow)));
        // hashes.get(2) is the third message sent, the slow one with what 3.
        assertTrue("stack samples of the slow message", processed.get(hashes.get(2))[2] > 0);
    }
}
