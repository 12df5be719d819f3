/*
 * Label, message and quality tier that DetectorRuntimePolicy produces for one status.
 */
package sg.elvinix.counter.edge

data class DetectorRuntimeGuidance(
    val label: String,
    val message: String,
    val quality: DetectorRuntimeQuality,
)
