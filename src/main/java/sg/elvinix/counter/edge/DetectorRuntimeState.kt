/*
 * Holds the detector name and last error in volatile fields that markActive and markError write
 * and snapshot reads.
 */
package sg.elvinix.counter.edge

object DetectorRuntimeState {
    @Volatile private var detectorName: String = "initializing"
    @Volatile private var detectorError: String = ""

    fun markActive(name: String) {
        detectorName = name
        detectorError = ""
    }

    fun markError(name: String, error: Throwable) {
        detectorName = name
        // When the throwable has no message, its simple class name is used, so the stored error is
        // never blank.
        detectorError = error.message ?: error.javaClass.simpleName
    }

    fun snapshot(): DetectorRuntimeSnapshot = DetectorRuntimeSnapshot(
        name = detectorName,
        lastError = detectorError,
    )
}
