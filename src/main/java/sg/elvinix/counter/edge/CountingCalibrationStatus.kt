/*
 * Result of a calibration check: usable or not, plus a readable reason.
 */
package sg.elvinix.counter.edge

data class CountingCalibrationStatus(
    val valid: Boolean,
    val message: String,
)
