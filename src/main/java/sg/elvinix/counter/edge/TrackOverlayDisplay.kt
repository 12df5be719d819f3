/*
 * Holds one visible track with its status, diagnostic, labels and reason flag.
 */
package sg.elvinix.counter.edge

data class TrackOverlayDisplay(
    val track: Track,
    val visualStatus: TrackVisualStatus,
    val gateDiagnostic: TrackGateDiagnostic,
    val labels: TrackOverlayLabels,
    val showReasonLabel: Boolean,
)
