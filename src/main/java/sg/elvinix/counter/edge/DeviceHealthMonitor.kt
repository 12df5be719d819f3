/*
 * Builds a fresh device health reading on every snapshot call: JVM heap use, storage on the data
 * partition, battery level, temperature and charging state, plus power flags supplied by the
 * caller. Uptime is measured from the moment this monitor was constructed, not from process start.
 * Nothing is cached between calls.
 */
package sg.elvinix.counter.edge

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock

class DeviceHealthMonitor(private val context: Context) {
    /**
     * elapsedRealtime keeps counting through deep sleep and is not affected by changes to the wall
     * clock.
     */
    private val startedAtMs = SystemClock.elapsedRealtime()

    fun snapshot(powerState: AppliancePowerState = AppliancePowerState(false, false, false, false)): DeviceHealthSnapshot {
        val runtime = Runtime.getRuntime()
        // Used heap is allocated memory minus free memory, and integer division truncates it to
        // whole MiB.
        val usedMemoryMb = (runtime.totalMemory() - runtime.freeMemory()) / BYTES_PER_MB
        val maxMemoryMb = runtime.maxMemory() / BYTES_PER_MB

        val stat = StatFs(Environment.getDataDirectory().absolutePath)
        val storageFreeMb = stat.availableBytes / BYTES_PER_MB
        val storageTotalMb = stat.totalBytes / BYTES_PER_MB

        // Passing a null receiver returns the sticky battery broadcast without registering
        // anything. If the intent is null, status becomes -1 and temperature 0.
        val batteryIntent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val status = batteryIntent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // Reported in tenths of a degree Celsius.
        val rawTemperature = batteryIntent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) ?: 0

        // FULL counts as charging along with CHARGING. A raw temperature of 312 becomes 31.2 °C.
        return DeviceHealthSnapshot(
            appUptimeMs = SystemClock.elapsedRealtime() - startedAtMs,
            runtimeUsedMemoryMb = usedMemoryMb,
            runtimeMaxMemoryMb = maxMemoryMb,
            storageFreeMb = storageFreeMb,
            storageTotalMb = storageTotalMb,
            batteryPercent = batteryPercent(batteryIntent),
            batteryTemperatureC = rawTemperature / 10.0,
            charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL,
            wakeLockHeld = powerState.wakeLockHeld,
            wifiLockHeld = powerState.wifiLockHeld,
            powerSaveMode = powerState.powerSaveMode,
            batteryOptimizationIgnored = powerState.batteryOptimizationIgnored,
        )
    }

    /**
     * Uses the BatteryManager capacity property first. If that property is missing or negative,
     * the percent is derived from level and scale, and -1 is returned when those are also
     * unavailable.
     */
    private fun batteryPercent(batteryIntent: Intent?): Int {
        val manager = context.getSystemService(BatteryManager::class.java)
        val capacity = manager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        if (capacity != null && capacity >= 0) {
            return capacity
        }

        val level = batteryIntent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = batteryIntent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        if (level < 0 || scale <= 0) {
            return -1
        }
        // For example, level 45 with scale 50 gives 4500 / 50 = 90.
        return ((level * 100).toFloat() / scale).toInt()
    }

    companion object {
        private const val BYTES_PER_MB = 1024L * 1024L
    }
}
