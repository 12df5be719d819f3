/*
 * Turns accumulated counting-decision statistics into a single hint for the user. `evaluate`
 * reports waiting while no track-line evaluation has happened yet. It reports success when the
 * latest decision was an acceptance. Otherwise it picks the reject category with the highest
 * combined count and maps it to a fixed title, message and state. When no reject counter is
 * positive, it falls back to matching the exact text of the last decision.
 */
package sg.elvinix.counter.edge

object CountingDecisionGuidancePolicy {
    fun evaluate(stats: CountingDecisionStats): CountingDecisionGuidance {
        // This check comes first, so Wait wins over every reject counter and over the last
        // decision text.
        if (stats.trackLineEvaluations == 0L) {
            return CountingDecisionGuidance(
                title = "Waiting for walk test",
                message = "Walk one person through the yellow gate so the app can evaluate the count line.",
                state = CountingDecisionGuidanceState.Wait,
            )
        }
        // Success depends only on the prefix of the latest decision, not on counters. An
        // acceptance after many rejects still shows Ok, and any later reject hides earlier
        // acceptances.
        if (stats.lastDecision.startsWith("accepted ")) {
            // Blank fields become placeholders so the message never contains an empty gap.
            val direction = stats.lastAcceptedDirection.ifBlank { "count" }
            val trackId = stats.lastAcceptedTrackId.ifBlank { "-" }
            return CountingDecisionGuidance(
                title = "Counting confirmed",
                message = "Last accepted $direction from track $trackId.",
                state = CountingDecisionGuidanceState.Ok,
            )
        }
        // The when is exhaustive over RejectGroup, so a new group needs a branch here.
        return when (dominantRejectGroup(stats)) {
            RejectGroup.OutsideSegment -> CountingDecisionGuidance(
                title = "Line misses the path",
                message = "Extend or move the yellow line so the person crosses between the orange and blue endpoints.",
                state = CountingDecisionGuidanceState.Blocked,
            )
            RejectGroup.NoBothSides -> CountingDecisionGuidance(
                title = "Cross fully through gate",
                message = "Walk farther before and after the yellow band so the same ID is seen on both sides.",
                state = CountingDecisionGuidanceState.Check,
            )
            RejectGroup.NoGateCrossing -> CountingDecisionGuidance(
                title = "Not far enough across",
                message = "Continue past the yellow band; short steps near the line are ignored to avoid false counts.",
                state = CountingDecisionGuidanceState.Check,
            )
            RejectGroup.WeakDirection -> CountingDecisionGuidance(
                title = "IN direction needs tuning",
                message = "Aim the green IN handle along the real entry path, perpendicular to the yellow line.",
                state = CountingDecisionGuidanceState.Blocked,
            )
            RejectGroup.LowMovement -> CountingDecisionGuidance(
                title = "Movement too short",
                message = "Use a longer walk test through the doorway instead of stepping in place near the line.",
                state = CountingDecisionGuidanceState.Check,
            )
            RejectGroup.TrackQuality -> CountingDecisionGuidance(
                title = "Track quality too weak",
                message = "Improve lighting/mounting or use Sensitive AI so the same person keeps one stable ID.",
                state = CountingDecisionGuidanceState.Blocked,
            )
            RejectGroup.TrackLeadIn -> CountingDecisionGuidance(
                title = "Need more lead-in",
                message = "Start the walk earlier in view; the person must be visible before crossing the line.",
                state = CountingDecisionGuidanceState.Check,
            )
            RejectGroup.Duplicate -> CountingDecisionGuidance(
                title = "Already counted once",
                message = "The same ID already crossed this line. Reset the trial, or walk the missing direction with a fresh pass.",
                state = CountingDecisionGuidanceState.Check,
            )
            RejectGroup.Unknown -> CountingDecisionGuidance(
                title = "Run a clean IN/OUT pass",
                message = lastDecisionGuidance(stats.lastDecision),
                state = CountingDecisionGuidanceState.Check,
            )
        }
    }

    /**
     * Related counters are summed into one group before comparing. For example, low-confidence 2,
     * missed 1 and stale 1 give TrackQuality 4, which beats OutsideSegment 3 even though each
     * single counter is lower. On ties, maxByOrNull keeps the first entry, so list order decides;
     * a tie of OutsideSegment and Duplicate picks OutsideSegment. The takeIf turns an all-zero
     * list into Unknown instead of OutsideSegment.
     */
    private fun dominantRejectGroup(stats: CountingDecisionStats): RejectGroup {
        return listOf(
            RejectGroup.OutsideSegment to stats.rejectedOutsideSegment,
            RejectGroup.NoBothSides to stats.rejectedUnconfirmedSides,
            RejectGroup.NoGateCrossing to stats.rejectedNoGateCrossing,
            RejectGroup.WeakDirection to stats.rejectedWeakDirection,
            RejectGroup.LowMovement to stats.rejectedLowMovement,
            RejectGroup.TrackQuality to stats.rejectedLowConfidenceTrack +
                stats.rejectedMissedTrack +
                stats.rejectedStaleProjection,
            RejectGroup.TrackLeadIn to stats.rejectedYoungTrack +
                stats.rejectedNoPreviousState,
            RejectGroup.Duplicate to stats.rejectedDuplicateTrackLine,
        ).maxByOrNull { it.second }
            ?.takeIf { it.second > 0L }
            ?.first
            ?: RejectGroup.Unknown
    }

    /**
     * Keys must equal the last decision text exactly, including case. Any other text, an accepted
     * decision included, gets the generic walk hint.
     */
    private fun lastDecisionGuidance(decision: String): String =
        when (decision) {
            "track did not cross the count gate" -> "Cross farther past the yellow band."
            "track has too many missed frames" -> "Improve lighting, mounting, or detection threshold."
            "track movement too small" -> "Use a longer walking test across the line."
            "track too young" -> "Keep the person visible longer before crossing."
            "waiting for previous track position" -> "Waiting for a second tracked frame."
            "track has not been seen on both sides of line" -> "Walk fully across the yellow band or move the line onto the traffic path."
            "track confidence below count threshold" -> "Improve lighting/mounting or lower the track confidence."
            "track prediction is too stale" -> "Improve detection continuity; stale predicted positions are ignored for counts."
            "crossing is outside configured line segment" -> "Extend or move the line endpoints."
            "track movement not aligned with IN/OUT direction" -> "Aim the green direction handle along the IN path."
            else -> "Run one IN and one OUT walk across the visible gate."
        }

    /**
     * Unknown has no entry in the counter list and is reached only as the fallback when nothing
     * was rejected.
     */
    private enum class RejectGroup {
        OutsideSegment,
        NoBothSides,
        NoGateCrossing,
        WeakDirection,
        LowMovement,
        TrackQuality,
        TrackLeadIn,
        Duplicate,
        Unknown,
    }
}
