/*
 * Builds the gate count text with singular or plural nouns, e.g. format(1, 0) gives "1 box, 0
 * tracks".
 */
package sg.elvinix.counter.edge

internal object GateCountTextPolicy {
    fun format(boxes: Int, tracks: Int): String {
        val boxNoun = word(boxes, "box", "boxes")
        val trackNoun = word(tracks, "track", "tracks")
        return "$boxes $boxNoun, $tracks $trackNoun"
    }

    fun formatAtGate(boxes: Int, tracks: Int): String = format(boxes, tracks) + " at gate"

    fun formatAtYellowGate(boxes: Int, tracks: Int): String = format(boxes, tracks) + " at yellow gate"

    /**
     * Only a count of exactly 1 is singular; 0 and negatives use the plural.
     */
    private fun word(count: Int, singular: String, plural: String): String =
        if (count == 1) singular else plural
}
