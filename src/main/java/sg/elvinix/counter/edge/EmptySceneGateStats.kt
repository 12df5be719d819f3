/*
 * Gate-area box and track counts; the defaults describe unavailable stats with an unknown overlay
 * age.
 */
package sg.elvinix.counter.edge

data class EmptySceneGateStats(
    val boxes: Int = 0,
    val tracks: Int = 0,
    val stableTracks: Int = 0,
    val overlayAgeMs: Long = Long.MAX_VALUE,
    val available: Boolean = false
)
