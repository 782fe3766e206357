package com.syrotor.lite.usage.persist;

import com.syrotor.lite.measurements.app.ApplicationStatsService;
import com.syrotor.lite.measurements.db.SQLiteAdapter;
import com.syrotor.lite.system.SystemServices;
import com.syrotor.lite.usage.Sensor;
import com.syrotor.lite.usage.SensorFactory;

/**
 * Always reports enabled; whether the sensor is available depends on the "usage_sensor" config
 * flag.
 */
public final class UsageMeasurementFactory implements SensorFactory {

    private final SystemServices systemServices;
    private final SQLiteAdapter usageStore;
    private final ApplicationStatsService appStats;

    public UsageMeasurementFactory(SystemServices systemServices, SQLiteAdapter sQliteAdapter, ApplicationStatsService applicationStatsService) {
        this.systemServices = systemServices;
        this.usageStore = sQliteAdapter;
        this.appStats = applicationStatsService;
    }

    @Override
    public final boolean isEnabled() {
        return true;
    }

    @Override
    public final boolean isAvailable() {
        // Read on every call, so a config change affects the next availability check.
        return systemServices.config().getBoolean("usage_sensor");
    }

    @Override
    public final Sensor createSensor() {
        // Each call builds a new UsageSensor that shares the same services, store and stats.
        return new UsageSensor(appStats, this.systemServices, this.usageStore);
    }

    @Override
    public final String getName() {
        return "usage";
    }

}
