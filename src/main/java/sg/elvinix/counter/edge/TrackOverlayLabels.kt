/*
 * Three text forms of a track's overlay label, built by TrackOverlayLabelPolicy.
 */
package sg.elvinix.counter.edge

data class TrackOverlayLabels(
    val primary: String,
    val countReason: String,
    val compact: String,
)
