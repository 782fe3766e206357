/*
 * Samples the current process's open network connections on a schedule and raises a
 * TooManyConnectionsEvent when too large a share of the samples in a window had any. Each execute
 * call reads the connection table through ConnectionReader, keeps only this process's entries,
 * folds duplicates into counts and appends the result as one batch. Once a window of
 * measureUptimeMillis has passed since the last check, the share of non-empty batches is compared
 * with a foreground or background limit. That limit is chosen from the foreground time tallied by
 * onForeground and onBackground. A timestamped marker file under the app's files directory limits
 * events to one per window length, and every window ends by clearing the batches and the
 * foreground tally.
 */
package com.syrotor.lite.measurements.app.connections;

import android.os.Process;

import com.syrotor.lite.base.EventSource;
import com.syrotor.lite.base.MeasurementSource;
import com.syrotor.lite.measurements.app.HostingApplication;
import com.syrotor.lite.measurements.app.ui.ForegroundListener;
import com.syrotor.lite.system.ScheduledTask;
import com.syrotor.lite.system.SystemContext;
import com.syrotor.lite.system.logging.LogLevel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Reads active network connections from the operating system.
 * <p/>
 * Only connections of the current process are considered. The event is sent when
 * the process has open connections in too many of the checks.
 */
public class NetworkConnectionsSource extends EventSource implements MeasurementSource, ForegroundListener, ScheduledTask {
    private final SystemContext system;
    private final HostingApplication hostingApp;
    private final ConnectionReader connectionReader;
    private final int checkInterval;
    /**
     * Both limits are percentages of non-empty batches, compared with >= in execute; for example,
     * 70 means an event when 7 of 10 checks saw a connection.
     */
    private final int maxConnectionsBackground;
    private final int maxConnectionsForeground;
    /**
     * Window length in milliseconds, configured in seconds; it is also the age after which the
     * marker file is replaced.
     */
    private final Long measureUptimeMillis;
    /**
     * Start of the current window in System.currentTimeMillis time; reset when a window closes.
     */
    private long lastCheckTime;
    /**
     * One list per check in the current window, each holding distinct connections with their
     * counts; an empty list marks a check that saw none.
     */
    private final List batches;
    /**
     * Starts true, so time from construction counts as foreground until onBackground is called.
     */
    private boolean foreground = true;
    /**
     * Milliseconds spent in the foreground during the current window, not counting the open
     * stretch since lastForegroundChange.
     */
    private long accumulatedForegroundTime;
    private long lastForegroundChange;
    private Comparator comparator = new ConnectionComparator();
    private static final String logTag = NetworkConnectionsSource.class.getName();
    /**
     * Connections whose address equals any of these strings are dropped in execute.
     */
    private static final String[] ignoredAddresses = new String[]{"0.0.0.0", "-2.-2.-2.-2", "-1.-1.-1.-1"};


    public NetworkConnectionsSource(SystemContext system, HostingApplication hostingApplication) {
        this.system = system;
        hostingApp = hostingApplication;
        connectionReader = new ConnectionReader();
        checkInterval = system.config().getInt("network_connections_check_interval_key");
        maxConnectionsBackground = system.config().getInt("max_network_connections_background");
        maxConnectionsForeground = system.config().getInt("max_network_connections_foreground");
        // The config value is in seconds, and multiplying by 1000L gives milliseconds, e.g. 600
        // becomes 600000.
        measureUptimeMillis = system.config().getInt("network_connections_measure_uptime") * 1000L;

        // The scheduler runs execute, and the foreground monitor drives onForeground and
        // onBackground.
        this.system.scheduler().schedule(this, checkInterval);
        hostingApp.foregroundMonitor().register(this);
        lastCheckTime = System.currentTimeMillis();
        lastForegroundChange = System.currentTimeMillis();
        batches = new LinkedList();
    }

    /**
     * Merge list of lists of network connections into one list.
     *
     * @param batches list of lists of connections to merge. Each element in the list represent,
     *                one network read operation which is one observation in time.
     * @return merged list
     */
    private static List mergeBatches(List batches) {
        List result = new ArrayList();
        for (int i = 0; i < batches.size(); i++) {
            List batch = (List) batches.get(i);
            for (int j = 0; j < batch.size(); j++) {
                NetworkConnection c = (NetworkConnection) batch.get(j);
                // contains and indexOf use NetworkConnection.equals, so the first object seen
                // stays in the result and absorbs later counts; the batch objects are changed in
                // place. Example: a connection with count 2 in batch 0 and count 1 in batch 3 ends
                // with count 3 and batch index 3.
                if (result.contains(c)) {
                    NetworkConnection current =
                            (NetworkConnection) result.get(result.indexOf(c));
                    int newCount = current.getCount() + c.getCount();
                    current.setCount(newCount);
                    current.setBatchIndex(i);
                } else {
                    result.add(c);
                }
            }
        }

        return result;
    }

    private static boolean containsAddress(String[] addresses, String address) {
        for (String a : addresses) {
            if (a.equals(address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the open foreground stretch to the tally without moving lastForegroundChange, then
     * checks whether foreground time exceeds half the window, e.g. over 300000 ms for a 600000 ms
     * window. execute calls it once per window and resets both fields right after.
     */
    final boolean isMostlyForeground() {
        if (foreground) {
            accumulatedForegroundTime += system.currentTime() - lastForegroundChange;
        }
        return accumulatedForegroundTime > measureUptimeMillis / 2;
    }

    private int countNonEmptyBatches() {
        int count = 0;
        for (Object ob : batches) {
            List batch = (List) ob;
            // Null or empty lists count as checks without a connection.
            if (batch != null && batch.size() != 0) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Will drop event if one was already recorded within the measure uptime period
     *
     * @return true means we need to drop this event.
     */
    private boolean shouldDropEvent() {
        // alreadyRecorded is true when an event was already recorded in the current window; false
        // means the marker was just renewed and the event should be sent.
        try {
            boolean alreadyRecorded = false;
            final File semaphoreFolder = new File(
                    system.context().getFilesDir().getPath() + "/AppRightNetConnections/");
            // The folder holds a marker file named with its creation time. If the folder is
            // missing or empty, no event has been recorded yet, so a marker is created and the
            // event goes out.
            if (semaphoreFolder.listFiles() == null || semaphoreFolder.listFiles().length <= 0) {
                rotateSemaphoreFile();
            } else {
                boolean timeExceeded = false;
                final File[] semaphoreFolderFiles = new File(
                        system.context().getFilesDir().getPath() + "/AppRightNetConnections/").listFiles();
                if (semaphoreFolderFiles.length != 0) {
                    //File semaphoreFile is empty and created only in order to have the filename use semaphore to new enter event
                    final Long semaphoreCreationTime = Long.valueOf(semaphoreFolderFiles[0].getName());
                    // The marker is stale once more than a window has passed since its timestamp;
                    // for example, a marker created at 1000000 with a 600000 window expires after
                    // 1600000.
                    timeExceeded = ((system.currentTime() - measureUptimeMillis) > semaphoreCreationTime);
                }
                if (timeExceeded) {
                    rotateSemaphoreFile();
                } else {
                    alreadyRecorded = true;
                }
            }
            return alreadyRecorded;
        } catch (Throwable e) {
            system.reportError("Error in NetworkConnectionsSource.shouldDropEvent", e);
            // Any failure drops the event, including a marker name that is not a number.
            return true;
        }
    }

    /**
     * deletes old semaphore file and creates new semaphore file
     *
     * @throws IOException
     */
    private void rotateSemaphoreFile() throws IOException {
        File semaphoreFile;
        File semaphoreFolder;
        semaphoreFolder = new File(this.system.context().getFilesDir().getPath() + "/AppRightNetConnections/");
        // mkdir does nothing when the folder exists. Only the first listed file is deleted before
        // the new marker, named with the current time, is created.
        semaphoreFolder.mkdir();
        if (semaphoreFolder.listFiles().length != 0) {
            semaphoreFolder.listFiles()[0].delete();
            system.logger().log(logTag, LogLevel.Debug, "semaphoreFile deleted");
        }
        semaphoreFile = new File(semaphoreFolder, String.valueOf(system.currentTime()));
        semaphoreFile.createNewFile();
    }

    @Override
    public final void execute() {
        ArrayList connections = connectionReader.read();
        List allConnections = new ArrayList();
        int currentProcessUid = Process.myUid();
        // A null read adds no batch at all, so that check counts as neither empty nor non-empty.
        if (connections != null) {
            for (Object entry : connections) {
                NetworkConnection connection = (NetworkConnection) entry;
                // Keeps only connections owned by this process's uid.
                if (Integer.valueOf(connection.uid) == currentProcessUid) {
                    // we ignore connections in state 08 and ignored addresses
                    if (!connection.state.equals("08") && !containsAddress(ignoredAddresses, connection.address)) {
                        allConnections.add(connection);
                    }
                }
            }
        } else {
            system.logger().logWarning(logTag, LogLevel.Functionality, "Can't read connectons from proc file");
            return;
        }


        List batch = new ArrayList();
        // in case we have multiple events with same local port
        for (Object allConnection : allConnections) {
            NetworkConnection connection = (NetworkConnection) allConnection;
            // Duplicates within one read, by NetworkConnection.equals, raise the count of the
            // first copy instead of being added again.
            if (batch.contains(connection)) {
                NetworkConnection conn = (NetworkConnection) batch.get(batch.indexOf(connection));
                conn.incrementCount();
            } else {
                batch.add(connection);
            }
            // Each read connection, kept or duplicate, gets the index this batch will have in
            // batches.
            connection.setBatchIndex(batches.size());
        }
        batches.add(batch);
        long currentTime = System.currentTimeMillis();
        long delta = currentTime - lastCheckTime;
        // Nothing is evaluated until a full window has passed; until then batches only accumulate.
        if (delta > measureUptimeMillis) {
            int notEmptyBatches = countNonEmptyBatches();
            int totalBatches = batches.size();
            //guard against divide by zero
            int percentBatches = totalBatches == 0 ? 0 : ((notEmptyBatches * 100) / batches.size());
            int percentBatchesLimit;
            boolean isForeground = isMostlyForeground();
            percentBatchesLimit = isForeground ? maxConnectionsForeground : maxConnectionsBackground;

            totalBatches = batches.size();
            // Reaching the limit exactly also triggers, since the test is >=.
            if (percentBatches >= percentBatchesLimit) {
                system.logger().log(logTag, LogLevel.Debug, "sendTooMuchConnectionsMalfunction in process: " + Process.myPid());
                if (shouldDropEvent()) {
                    system.logger().log(logTag, LogLevel.Debug, "TooMuchConnectionsEventDropped");
                } else {
                    // Reached only when the marker allows it; the merged list is sorted highest
                    // count first before being fired with the batch counts.
                    List merged = mergeBatches(batches);
                    system.logger().log(logTag, LogLevel.Debug, "sendTooMuchConnectionsMalfunction");
                    Collections.sort(merged, comparator);
                    fire(new TooManyConnectionsEvent(this, merged, notEmptyBatches, totalBatches));
                }
            }
            // The reset happens whether or not an event fired, so each window starts with no
            // batches and no foreground time.
            batches.clear();
            lastCheckTime = System.currentTimeMillis();
            accumulatedForegroundTime = 0;
            lastForegroundChange = System.currentTimeMillis();
        }
    }

    @Override
    public final void onForeground() {
        // Foreground time is counted from here, so the background time before is left out.
        if (!foreground) {
            lastForegroundChange = system.currentTime();
        }
        foreground = true;
    }

    @Override
    public final void onBackground() {
        // Only a move from foreground to background adds time; repeated background calls change
        // nothing.
        if (foreground) {
            accumulatedForegroundTime += system.currentTime() - lastForegroundChange;
            lastForegroundChange = system.currentTime();
        }
        foreground = false;
    }
}
