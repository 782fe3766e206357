/*
 * Reports app usage as UsageEvent objects from two sources. execute, run by the scheduler under a
 * cross-process named lock, compares the network counters from hostingApp.networkStats() with the
 * rx, tx and time baseline stored in preferences. It sends the byte delta when that delta is large
 * enough or old enough. onBackground, also reached through refreshBaseline on zone changes and
 * before sends, sends the usage-meter delta with the elapsed sample and foreground intervals.
 * Sample state shared across threads is guarded by a ReentrantLock, while saver and pull tasks run
 * one at a time on a single-thread executor.
 */
package com.syrotor.lite.network.usage;

import com.syrotor.lite.base.NamedLock;
import com.syrotor.lite.base.SdkException;
import com.syrotor.lite.handlers.usage.UsageHandler;
import com.syrotor.lite.measurements.app.AppStateListener;
import com.syrotor.lite.measurements.app.HostingApplication;
import com.syrotor.lite.measurements.app.ui.ForegroundListener;
import com.syrotor.lite.measurements.app.usage.NetworkUsage;
import com.syrotor.lite.measurements.device.HostingDevice;
import com.syrotor.lite.sensors.Sensor;
import com.syrotor.lite.sensors.SensorEvent;
import com.syrotor.lite.system.ScheduledTask;
import com.syrotor.lite.system.SendListener;
import com.syrotor.lite.system.SystemContext;
import com.syrotor.lite.system.logging.LogLevel;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

public class UsageSensor extends Sensor implements AppStateListener, ForegroundListener, SendListener, ScheduledTask {
    static String logTag = UsageSensor.class.getName();
    /**
     * Negative until the first meter read in onBackground.
     */
    double lastBytes = -1.0;
    /**
     * Package-visible so NetworkStatsPoller can read it; reloaded from preferences at each
     * execute.
     */
    long lastDataTime = 0;
    private long lastSampleTime = 0;
    /**
     * Start of the current foreground stretch; -1 or 0 means there is none, which gives an active
     * interval of 0.
     */
    private long activeStartTime = 0;
    private boolean active = false;
    boolean enabled = true; // default: enabled
    boolean flushScheduled = false;
    /**
     * Starts empty, so the first non-empty zone name passed in from the constructor triggers
     * refreshBaseline.
     */
    private String zone = "";
    /**
     * Tasks submitted here run one at a time, in submission order, on one background thread.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private ReentrantLock lock;
    private UsageTimerTask pullTask;

    public UsageSensor(HostingApplication hostingApp, SystemContext system, HostingDevice device) {
        super(hostingApp, system, device);

        try {
            // If reading config throws SdkException, the rest of the setup is skipped and only the
            // error is reported.
            int networkPullInterval = system.config().getInt("USAGE_NETWORK_BYTES_PULL_INTERVAL_SECONDS");

            int networkIntervalsThresh = system.config().getInt("USAGE_NETWORK_PULL_INTERVALS_THRESH");

            system.handlers().register("usage", new UsageHandler(system));

            lastDataTime = system.storage().preferences().getLong("LAST_NETWORK_DATA_TIME", 0L);
            lastSampleTime = system.currentTime();

            // The lock must exist before onZoneChanged below, which reaches refreshBaseline and
            // locks it.
            lock = new ReentrantLock();

            Thread networkStatsThread = new Thread(new NetworkStatsPoller(this, networkPullInterval, networkIntervalsThresh));
            networkStatsThread.setDaemon(true);
            networkStatsThread.start();

            onEventReceived(hostingApp.foregroundMonitor());
            onZoneChanged(hostingApp.zoneName());

            pullTask = new UsageTimerTask(this);
            // The first pull comes after half the poll interval, using integer division, e.g. 60
            // gives 30.
            system.scheduler().schedule(pullTask, networkPullInterval / 2);

            // Start up a second thread to do any other initialization
            Thread initThread = new Thread(new PostStartupInitializer(this));
            initThread.setName("postStartupInitialization thread");
            initThread.setDaemon(true);
            initThread.start();

            system.events().register(this);

            system.scheduler().schedule(new FlushTask(this), 30);
        } catch (SdkException ex){
            system.reportError("Error in sageSensor constructor", ex);
        }
    }

    /**
     * Flush usage since activation time, and record new activation in preparation for the next usage flush.
     */
    final void refreshBaseline() {
        // The lock is taken twice, and ReentrantLock counts holds, so the unlock inside
        // onBackground does not release it. The flush and the reset therefore run with no other
        // thread changing the sample state in between, and both unlocks at the end are needed.
        lock.lock();

        onBackground();

        lock.lock();
        lastSampleTime = system.currentTime();
        // active and activeStartTime restart from the monitor's current state; in the background,
        // activeStartTime is -1, so no foreground time accrues.
        active = hostingApp.foregroundMonitor().isForeground();
        if (active) {
            activeStartTime = system.currentTime();
        } else
            activeStartTime = -1;

        lock.unlock();

        lock.unlock();
    }

    @Override
    public final void execute() {
        // Uses the same named lock as NetworkStatsPoller, so only one side updates the stored
        // baseline at a time; if the lock is held, this run does nothing.
        NamedLock networkLock = system.namedLock(hostingApp.processName(), "/syrotor/network");
        if (networkLock.tryLock()) {

            try {
                NetworkUsage storedStats = new NetworkUsage(system.storage().preferences().getLong("LAST_NETWORK_RX", 0L),
                        system.storage().preferences().getLong("LAST_NETWORK_TX", 0L));
                lastDataTime = system.storage().preferences().getLong("LAST_NETWORK_DATA_TIME", 0L);

                system.logger().log(logTag, LogLevel.Debug, "Old Stats: " + storedStats.rxBytes() + ", " + storedStats.txBytes());
                NetworkUsage currentStats = hostingApp.networkStats().read();
                if (currentStats != null) {
                    NetworkUsage delta = new NetworkUsage(currentStats.rxBytes() - storedStats.rxBytes(),
                            currentStats.txBytes() - storedStats.txBytes());
                    system.logger().log(logTag, LogLevel.Debug, "Delta Stats: " + delta.rxBytes() + ", " + delta.txBytes());
                    //larger than the min number, or any traffic at all
                    boolean minToSend =  delta.rxBytes() + delta.txBytes() > system.config().getLong("USAGE_NETWORK_MIN_BW");
                    // A zero or negative delta sets neither flag, so no event is sent, but
                    // NetworkUsageSaver still runs.
                    boolean zeroToSend =  delta.rxBytes() + delta.txBytes() > 0;
                    //did not exceed min number and little time passed since last event
                    boolean belowMinAndRecent = (!minToSend && zeroToSend && ((double) (system.currentTime() - lastDataTime) / 1000) < system.config().getLong("USAGE_NETWORK_MAX_TIME_FOR_MIN_BW_SEC"));

                    // Example: with a 1000-byte minimum and a 60-second limit, a 400-byte delta 20
                    // seconds after lastDataTime returns here. The stored baseline stays, so the
                    // bytes add up into the next pull.
                    if(!minToSend && belowMinAndRecent) {
                        //small amont of data and time from last amount less then threshold so 'pull later'
                        networkLock.unlock();
                        return;
                    }

                    long lastForegroundTime = system.storage().preferences().getLong("LAST_TIME_FORGROUND", 0L);
                    boolean appToo = false;
                    // The app is counted too when there is no foreground time on record, or when
                    // the last data time is later than it.
                    if (lastForegroundTime == 0 || lastDataTime > lastForegroundTime) {
                        appToo = true;
                    }
                    try {

                        // NetworkUsageSaver gets the current counters; an exception from
                        // submitting it is ignored.
                        executor.execute(new NetworkUsageSaver(this, currentStats));
                    } catch (Exception ex) {
                    }

                    system.logger().log(logTag, LogLevel.Debug, "New Stats: " + currentStats.rxBytes() + ", " + currentStats.txBytes());
                    if(minToSend || zeroToSend) {
                        // The event carries the byte delta and the data time read from preferences
                        // before this pull.
                        UsageEvent usageEvent = new UsageEvent(-1, delta, hostingApp.appDescriptor(), -1, 0, 0, lastDataTime, 0, appToo, device.deviceInfo().snapshot(), hostingApp.eventTags(), hostingApp.eventExtras());
                        onResultReceived(usageEvent);
                        system.events().send(usageEvent);
                    }
                }

                // The lock is released on each exit: the early return, the normal end and the
                // exception path.
                networkLock.unlock();
            } catch (Exception e) {
                system.reportError("Exception while getting network usage" + e.getMessage(), e);
                networkLock.unlock();
            }
        }
    }

    @Override
    public final void onEventReceived(SensorEvent event) {
    }

    @Override
    public final void onZoneChanged(String zoneName) {
        // Only a real change flushes; a name equal to the current zone does nothing.
        if (!zoneName.equals(zone)) {
            zone = zoneName;
            system.logger().log(logTag, LogLevel.Debug,"Zone Changed - flushing...");
            this.refreshBaseline();
        }
    }

    @Override
    public final void onForeground() {
        lock.lock();

        // Only a move from background to foreground starts a new stretch and queues
        // ForegroundTimeSaver. The first branch releases the lock itself, and the other releases
        // it in finally.
        if (active) {
            lock.unlock();
            // nothing to do, it's already active
        } else {
            try {
                activeStartTime = system.currentTime();
                active = true;
                executor.execute(new ForegroundTimeSaver(this));
            } catch (Exception ex) {
            } finally {
                lock.unlock();
            }

        }
    }

    @Override
    public final void onBackground() {
        lock.lock();
        active = false;
        double delta;
        long networkInterval;
        long activeInterval;
        try {
            double newBytes = hostingApp.usageMeter().read();
            // lastBytes starts at -1.0, so the first read only takes the baseline and its delta is 0.
            delta = lastBytes < 0 ? 0 : newBytes - lastBytes;
            long now = system.currentTime();
            networkInterval = now - lastSampleTime;
            // With no open foreground stretch the interval is 0; otherwise it is the milliseconds
            // since activeStartTime.
            activeInterval = activeStartTime > 0 ? (now - activeStartTime) : 0;
            lastBytes = newBytes;
        } catch (Exception ex) {
            system.reportError("Error in UsageSensor::background", ex);
            // On a meter read error, no event is sent and lastBytes keeps its old value.
            lock.unlock();
            return;
        }
        // The lock is released while the event is built and sent, so onForeground can run
        // meanwhile unless refreshBaseline still holds it.
        lock.unlock();

        try {
            // Intervals are sent in seconds, e.g. lastSampleTime 10000 and now 70000 give 60.0;
            // the meter delta is multiplied by 100.0 as is.
            final UsageEvent usageEvent = new UsageEvent(delta * 100.0, null, hostingApp.appDescriptor(), networkInterval / 1000.0, activeInterval / 1000.0, lastSampleTime, 0, 1, false, device.deviceInfo().snapshot(), hostingApp.eventTags(), hostingApp.eventExtras());
            onResultReceived(usageEvent);
            system.events().send(usageEvent);
            lock.lock();
            lastSampleTime = system.currentTime();
            // A foreground call since the unlock above has started a new active window; it stays.
            if (!active) {
                activeStartTime = -1;
            }
            lock.unlock();
        } catch (Exception ex) {
            system.reportError("Error in UsageSensor while creating usage application event", ex);
        }
    }

    @Override
    public final void onResultReceived(SensorEvent event) {
    }

    public final void pullNetworkStats() {
        // Pulls are queued only while the app is in the foreground; submission errors are ignored.
        if (hostingApp.foregroundMonitor().isForeground()) {
            try {

                executor.execute(new NetworkStatsPullTask(this));

            } catch (Exception ex) {
            }
        }
    }

    @Override
    public final void onGoingToSend() {
        system.logger().log(logTag, LogLevel.Debug, "goingToSend******");
        // Flushes pending meter usage into an event and starts a new sample before sending.
        this.refreshBaseline();
    }

}
