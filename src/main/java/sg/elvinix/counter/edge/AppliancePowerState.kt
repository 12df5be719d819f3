/*
 * Snapshot of lock holdings and system power settings built by state().
 */
package sg.elvinix.counter.edge

data class AppliancePowerState(
    val wakeLockHeld: Boolean,
    val wifiLockHeld: Boolean,
    val powerSaveMode: Boolean,
    val batteryOptimizationIgnored: Boolean,
)
