/*
 * Decides whether the phone's power setup can support unattended screen-off counting, and returns
 * a pass flag, a short status value and an action for the operator. The checks run in a fixed
 * order: service running, external power, wake and Wi-Fi locks, power saver, battery optimization
 * exemption, then temperature. The first failing check decides the result. One public entry point
 * reads a RuntimeStatus. The other reads a DeviceHealthSnapshot plus a separate service flag and
 * passes it to a private overload. That overload repeats the same checks and texts, so any change
 * to order or wording has to be made in both bodies.
 */
package sg.elvinix.counter.edge

object ProductionPowerPolicy {
    /**
     * The temperature check fails at or above this value, so 45.0 fails while 44.9 passes.
     */
    private const val MAX_SAFE_BATTERY_TEMP_C = 45.0

    /**
     * Copies the RuntimeStatus fields into locals and runs the checks inline, in the same order
     * and with the same messages as the private overload.
     */
    fun evaluate(status: RuntimeStatus): ProductionPowerStatus {
        val serviceRunning = status.serviceRunning
        val charging = status.charging
        val wakeLockHeld = status.wakeLockHeld
        val wifiLockHeld = status.wifiLockHeld
        val powerSaveMode = status.powerSaveMode
        val batteryOptimizationIgnored = status.batteryOptimizationIgnored
        val batteryTemperatureC = status.batteryTemperatureC
        // A stopped service is reported first, even if the phone is also unplugged or hot, because
        // the locks and power state can only be confirmed while Preview runs.
        if (!serviceRunning) return ProductionPowerStatus(
            false,
            "start preview to verify",
            "Start Preview to verify mounted power."
        )
        if (!charging) return ProductionPowerStatus(
            false,
            "external power missing",
            "Connect the phone to permanent USB power before go-live."
        )
        // A missing wake lock and a missing Wi-Fi lock share one result, so either one alone
        // produces this message.
        if (!wakeLockHeld || !wifiLockHeld) return ProductionPowerStatus(
            false,
            "wake or Wi-Fi lock missing",
            "Restart Preview; if this repeats, remove Android battery restrictions for SOZO Counter."
        )
        if (powerSaveMode) return ProductionPowerStatus(
            false,
            "battery saver on",
            "Disable Android power saver before unattended counting."
        )
        if (!batteryOptimizationIgnored) return ProductionPowerStatus(
            false,
            "battery unrestricted not granted",
            "Allow unrestricted battery for SOZO Counter so Android does not pause counting when the screen is off."
        )
        // A reading of 46.2 lands here with "phone too hot", provided every earlier check passed.
        if (batteryTemperatureC >= MAX_SAFE_BATTERY_TEMP_C) return ProductionPowerStatus(
            false,
            "phone too hot",
            "Cool the phone and improve airflow before go-live."
        )
        // The status is ok only when all six checks above have passed.
        return ProductionPowerStatus(
            true,
            "screen-off ready",
            "Permanent power, wake lock, Wi-Fi lock, and unrestricted battery are ready."
        )
    }

    /**
     * The service state is a separate argument here; every other input comes from the health
     * snapshot.
     */
    fun evaluate(health: DeviceHealthSnapshot, serviceRunning: Boolean): ProductionPowerStatus {
        return evaluate(
            serviceRunning = serviceRunning,
            charging = health.charging,
            wakeLockHeld = health.wakeLockHeld,
            wifiLockHeld = health.wifiLockHeld,
            powerSaveMode = health.powerSaveMode,
            batteryOptimizationIgnored = health.batteryOptimizationIgnored,
            batteryTemperatureC = health.batteryTemperatureC,
        )
    }

    /**
     * Shared by the snapshot entry point; it uses named arguments but otherwise matches the
     * RuntimeStatus body step for step.
     */
    private fun evaluate(
        serviceRunning: Boolean,
        charging: Boolean,
        wakeLockHeld: Boolean,
        wifiLockHeld: Boolean,
        powerSaveMode: Boolean,
        batteryOptimizationIgnored: Boolean,
        batteryTemperatureC: Double,
    ): ProductionPowerStatus {
        if (!serviceRunning) return ProductionPowerStatus(
            ok = false,
            value = "start preview to verify",
            action = "Start Preview to verify mounted power.",
        )
        if (!charging) return ProductionPowerStatus(
            ok = false,
            value = "external power missing",
            action = "Connect the phone to permanent USB power before go-live.",
        )
        if (!wakeLockHeld || !wifiLockHeld) return ProductionPowerStatus(
            ok = false,
            value = "wake or Wi-Fi lock missing",
            action = "Restart Preview; if this repeats, remove Android battery restrictions for SOZO Counter.",
        )
        if (powerSaveMode) return ProductionPowerStatus(
            ok = false,
            value = "battery saver on",
            action = "Disable Android power saver before unattended counting.",
        )
        if (!batteryOptimizationIgnored) return ProductionPowerStatus(
            ok = false,
            value = "battery unrestricted not granted",
            action = "Allow unrestricted battery for SOZO Counter so Android does not pause counting when the screen is off.",
        )
        if (batteryTemperatureC >= MAX_SAFE_BATTERY_TEMP_C) return ProductionPowerStatus(
            ok = false,
            value = "phone too hot",
            action = "Cool the phone and improve airflow before go-live.",
        )
        return ProductionPowerStatus(
            ok = true,
            value = "screen-off ready",
            action = "Permanent power, wake lock, Wi-Fi lock, and unrestricted battery are ready.",
        )
    }
}
