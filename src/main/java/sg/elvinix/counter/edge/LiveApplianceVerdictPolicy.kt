/*
 * Maps a RuntimeStatus snapshot to one operator verdict by testing conditions in a fixed order and
 * returning at the first match, so an earlier problem hides any later one. Heat from 45 C and low
 * storage block. Power, lock, saver, restart and warmth issues ask for a check. Only a status that
 * passes every test is Ok.
 */
package sg.elvinix.counter.edge

import java.util.Locale

object LiveApplianceVerdictPolicy {
    fun evaluate(status: RuntimeStatus): LiveApplianceVerdict {
        if (!status.serviceRunning || !status.cameraBound) {
            return verdict("APPLIANCE OFF", "start preview", LiveApplianceVerdictState.Wait)
        }
        // Heat is tested before power, so a hot phone blocks even while charging; exactly 45.0
        // counts as hot.
        if (status.batteryTemperatureC >= HOT_TEMP_C) {
            return verdict(
                "PHONE HOT",
                "${temperature(status.batteryTemperatureC)} C; cool before go-live",
                LiveApplianceVerdictState.Blocked
            )
        }
        if (!status.charging) {
            return verdict(
                "POWER NEEDED",
                "connect permanent USB power",
                LiveApplianceVerdictState.Check
            )
        }
        if (!status.wakeLockHeld || !status.wifiLockHeld) {
            return verdict(
                "LOCKS MISSING",
                "restart preview or remove battery limits",
                LiveApplianceVerdictState.Check
            )
        }
        if (status.powerSaveMode) {
            return verdict(
                "SAVER ON",
                "disable Android power saver",
                LiveApplianceVerdictState.Check
            )
        }
        // A free-space value of 0 or below skips this test; for example, 512 gives LOW STORAGE
        // with "512 MB free".
        if (status.storageFreeMb > 0L && status.storageFreeMb < MIN_STORAGE_FREE_MB) {
            return verdict(
                "LOW STORAGE",
                "${status.storageFreeMb} MB free",
                LiveApplianceVerdictState.Blocked
            )
        }
        if (status.pipelineRestartReason.isNotBlank() && status.pipelineRestartedAtMs > 0L) {
            return verdict(
                "RECOVERED",
                "watch after ${status.pipelineRestartReason}",
                LiveApplianceVerdictState.Check
            )
        }
        // This is only reached below 45 C, so values from 42.0 up to just under 45.0 land here;
        // 43.0 gives "43.0 C; monitor airflow".
        if (status.batteryTemperatureC >= WARM_TEMP_C) {
            return verdict(
                "PHONE WARM",
                "${temperature(status.batteryTemperatureC)} C; monitor airflow",
                LiveApplianceVerdictState.Check
            )
        }
        return verdict("APPLIANCE OK", applianceDetail(status), LiveApplianceVerdictState.Ok)
    }

    /**
     * Charging with 2048 MB gives "powered, 2048 MB free"; a storage value of 0 or below leaves
     * just the power word.
     */
    private fun applianceDetail(status: RuntimeStatus): String =
        buildString {
            append(if (status.charging) "powered" else "battery")
            if (status.storageFreeMb > 0L) {
                append(", ")
                append(status.storageFreeMb)
                append(" MB free")
            }
        }

    private fun verdict(
        title: String,
        detail: String,
        state: LiveApplianceVerdictState
    ): LiveApplianceVerdict = LiveApplianceVerdict(title, detail, state)

    /**
     * Locale.US keeps a dot as the decimal separator whatever the device locale, with one digit
     * after it.
     */
    private fun temperature(celsius: Double): String =
        String.format(Locale.US, "%.1f", celsius)

    private const val HOT_TEMP_C = 45.0
    private const val WARM_TEMP_C = 42.0
    private const val MIN_STORAGE_FREE_MB = 1024L
}
