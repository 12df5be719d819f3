/*
 * Detector name and last error string, read together from DetectorRuntimeState.
 */
package sg.elvinix.counter.edge

data class DetectorRuntimeSnapshot(
    val name: String,
    val lastError: String,
)
