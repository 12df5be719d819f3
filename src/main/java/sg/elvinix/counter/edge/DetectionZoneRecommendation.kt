/*
 * Carries one zone suggestion: the zone, a user-facing message, box counts, and whether the zone
 * differs from the current one.
 */
package sg.elvinix.counter.edge

data class DetectionZoneRecommendation(
    val recommendedZone: DetectionZone,
    val message: String,
    val backgroundBoxes: Int,
    val gateBoxes: Int,
    val changed: Boolean
)
