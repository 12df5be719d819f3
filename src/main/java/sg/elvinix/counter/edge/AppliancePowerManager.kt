/*
 * Holds one partial wake lock and one high-performance Wi-Fi lock so the CPU and Wi-Fi stay up
 * with the screen off, and reports their state alongside the power-save and battery-optimization
 * flags. Both locks are not reference-counted, so repeated acquire calls need only one release.
 */
package sg.elvinix.counter.edge

import android.content.Context
import android.net.wifi.WifiManager
import android.os.PowerManager

class AppliancePowerManager(context: Context) {
    private val appContext = context.applicationContext
    private val powerManager = appContext.getSystemService(PowerManager::class.java)
    private val wifiManager = appContext.getSystemService(WifiManager::class.java)
    private val wakeLock = powerManager?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SOZO Counter:CountingWakeLock")?.apply {
        setReferenceCounted(false)
    }
    private val wifiLock = wifiManager?.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "SOZO Counter:CountingWifiLock")?.apply {
        setReferenceCounted(false)
    }

    fun acquire() {
        // Each call sits in runCatching so any thrown error stays inside; a missing system service
        // leaves the lock null and the call does nothing.
        runCatching { if (wakeLock?.isHeld != true) wakeLock?.acquire() }
        runCatching { if (wifiLock?.isHeld != true) wifiLock?.acquire() }
    }

    fun release() {
        // Locks are released in the reverse order of acquire.
        runCatching { if (wifiLock?.isHeld == true) wifiLock?.release() }
        runCatching { if (wakeLock?.isHeld == true) wakeLock?.release() }
    }

    fun state() = AppliancePowerState(
        wakeLockHeld = wakeLock?.isHeld == true,
        wifiLockHeld = wifiLock?.isHeld == true,
        powerSaveMode = powerManager?.isPowerSaveMode == true,
        batteryOptimizationIgnored = powerManager?.isIgnoringBatteryOptimizations(appContext.packageName) == true,
    )
}
