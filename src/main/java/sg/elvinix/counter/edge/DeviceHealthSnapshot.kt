/*
 * One health reading: memory and storage in MiB, battery percent (-1 when unknown), temperature in
 * °C, and power flags.
 */
package sg.elvinix.counter.edge

data class DeviceHealthSnapshot(
    val appUptimeMs: Long,
    val runtimeUsedMemoryMb: Long,
    val runtimeMaxMemoryMb: Long,
    val storageFreeMb: Long,
    val storageTotalMb: Long,
    val batteryPercent: Int,
    val batteryTemperatureC: Double,
    val charging: Boolean,
    val wakeLockHeld: Boolean,
    val wifiLockHeld: Boolean,
    val powerSaveMode: Boolean,
    val batteryOptimizationIgnored: Boolean,
)
