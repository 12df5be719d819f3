/*
 * Follows people across frames by matching each frame's detection boxes, in coordinates clamped to
 * 0..1, against tracks kept in a map keyed by id. Each update first moves coasting tracks to their
 * predicted position. It then matches high-confidence and after that low-confidence detections to
 * tracks, always taking the cheapest remaining pair. Unmatched tracks decay. Leftover
 * high-confidence detections start new tracks unless they sit on a recently lost track. Stale
 * tracks are dropped, and the frame's counts go into a rolling window. update, snapshot and stats
 * are synchronized on the instance, so these readers and the writer of the shared track map run
 * one at a time.
 */
package sg.elvinix.counter.edge

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Detections below lowConfidenceThreshold are ignored. Only those at or above
 * highConfidenceThreshold can start a track. maxDistance is the smallest association gate and must
 * not exceed MAX_ASSOCIATION_GATE, or coerceIn in associationGate throws. smoothing is the weight
 * given to a new detection when blending.
 */
class CentroidTracker(
    private val idPrefix: String = "trk",
    private val highConfidenceThreshold: Float = VisionTuning.DEFAULT_TRACK_START_CONFIDENCE,
    private val lowConfidenceThreshold: Float = VisionTuning.DEFAULT_TRACK_CONTINUE_CONFIDENCE,
    private val maxDistance: Float = 0.22f,
    private val maxMisses: Int = VisionTuning.DEFAULT_MAX_TRACK_MISSES,
    private val smoothing: Float = 0.60f,
    private val maxTrailPoints: Int = 16,
    private val maxPredictionMs: Long = 700L,
) {
    /**
     * Never reset or reused, so ids only grow; because snapshot sorts ids as strings, "trk-10"
     * comes before "trk-2".
     */
    private var nextId = 1
    private val tracks = mutableMapOf<String, MutableTrackedPerson>()
    /**
     * Holds at most RECENT_TRACKING_WINDOW_FRAMES entries, oldest first, and feeds the recent
     * figures in stats.
     */
    private val recentFrames = ArrayDeque<RecentTrackingFrame>()
    /**
     * Cumulative totals since construction; nothing resets them.
     */
    private var totalTracksStarted = 0L
    private var totalTrackMatches = 0L
    private var totalTrackMisses = 0L
    private var totalTracksDropped = 0L
    private var totalDuplicateStartsSuppressed = 0L

    /**
     * These describe only the most recent update call and are overwritten at its start.
     */
    private var lastDetections: Int = 0
    private var lastTrackMatches: Int = 0
    private var lastNewTracks: Int = 0
    private var lastDroppedTracks: Int = 0
    private var lastDuplicateStartsSuppressed: Int = 0

    @Synchronized
    fun update(detections: List<DetectionBox>, timestampMs: Long = System.currentTimeMillis()): List<Track> {
        // This must run before matching: coasting tracks are moved to their predicted centre and
        // lastOutputAtMs is set to now, so bestMatch projects them with zero extra elapsed time
        // instead of extrapolating twice.
        projectTracksForAssociation(timestampMs)
        lastDetections = detections.size
        lastTrackMatches = 0
        lastNewTracks = 0
        lastDroppedTracks = 0
        lastDuplicateStartsSuppressed = 0

        // The original index is kept because matches refer back into detections, and the
        // descending confidence order carries into the sets below, so when two detections cost the
        // same for a track the more confident one is met first and wins.
        val candidateDetections = detections
            .mapIndexed { index, detection -> IndexedDetection(index, detection) }
            .filter { it.detection.confidence >= lowConfidenceThreshold }
            .sortedByDescending { it.detection.confidence }

        // High-confidence detections may both extend a track and start a new one.
        val highCandidateIndexes = candidateDetections
            .filter { it.detection.confidence >= highConfidenceThreshold }
            .map { it.index }
            .toMutableSet()
        // Low-confidence detections can only extend a track left unmatched by the high pass; any
        // left over are discarded.
        val lowCandidateIndexes = candidateDetections
            .filter { it.detection.confidence < highConfidenceThreshold }
            .map { it.index }
            .toMutableSet()
        val unmatchedTrackIds = tracks.keys.toMutableSet()
        val matchedTrackIds = mutableSetOf<String>()

        // The high pass runs first, so strong detections claim tracks before weak ones can.
        associate(unmatchedTrackIds, highCandidateIndexes, detections, timestampMs)
            .forEach { match ->
                updateTrack(match.trackId, detections[match.detectionIndex], timestampMs)
                unmatchedTrackIds.remove(match.trackId)
                highCandidateIndexes.remove(match.detectionIndex)
                matchedTrackIds.add(match.trackId)
                lastTrackMatches++
            }

        associate(unmatchedTrackIds, lowCandidateIndexes, detections, timestampMs)
            .forEach { match ->
                updateTrack(match.trackId, detections[match.detectionIndex], timestampMs)
                unmatchedTrackIds.remove(match.trackId)
                lowCandidateIndexes.remove(match.detectionIndex)
                matchedTrackIds.add(match.trackId)
                lastTrackMatches++
            }

        totalTrackMatches += lastTrackMatches
        var missedTracksThisFrame = 0
        // Only tracks left unmatched by both passes miss. Each miss multiplies confidence by 0.82,
        // so a track at 0.6 falls below the 0.04 drop floor after 14 misses if maxMisses has not
        // removed it first.
        unmatchedTrackIds.forEach { trackId ->
            tracks[trackId]?.let { track ->
                track.missedFrames += 1
                track.confidence *= 0.82f
                // For a coasting track the trail point is the projected centre set by
                // projectTracksForAssociation, so the trail follows the predicted path.
                pushTrail(track)
                totalTrackMisses += 1
                missedTracksThisFrame++
            }
        }

        // Tracks created here are not in unmatchedTrackIds, so they are not decayed this frame.
        // Two overlapping new detections can both start tracks, because the duplicate check skips
        // tracks with no misses.
        highCandidateIndexes.forEach { index ->
            val detection = detections[index]
            if (isLikelyDuplicateStart(detection, timestampMs)) {
                lastDuplicateStartsSuppressed++
                return@forEach
            }

            val id = "$idPrefix-${nextId++}"
            // A new track starts with zero velocity and ageFrames 1, so it neither predicts motion
            // nor adds a direction cost until it has been matched once.
            tracks[id] = MutableTrackedPerson(
                id = id,
                left = detection.left,
                top = detection.top,
                right = detection.right,
                bottom = detection.bottom,
                centerX = detection.centerX,
                centerY = detection.centerY,
                confidence = detection.confidence,
                lastSeenAtMs = timestampMs,
                lastOutputAtMs = timestampMs,
            ).also { pushTrail(it) }
            lastNewTracks++
        }
        totalTracksStarted += lastNewTracks
        totalDuplicateStartsSuppressed += lastDuplicateStartsSuppressed

        val beforeDrop = tracks.size
        // A track is dropped when it has missed more than maxMisses frames in a row or its decayed
        // confidence is below 0.04; a match resets missedFrames to zero.
        tracks.entries.removeAll { (_, track) ->
            track.missedFrames > maxMisses || track.confidence < 0.04f
        }
        lastDroppedTracks = (beforeDrop - tracks.size).coerceAtLeast(0)
        totalTracksDropped += lastDroppedTracks
        recordRecentFrame(
            RecentTrackingFrame(
                detections = lastDetections,
                matches = lastTrackMatches,
                newTracks = lastNewTracks,
                misses = missedTracksThisFrame,
                drops = lastDroppedTracks,
                duplicateStartsSuppressed = lastDuplicateStartsSuppressed,
            ),
        )

        // Tracks matched or started this call have lastOutputAtMs equal to timestampMs, so the
        // snapshot shows them with no extrapolation.
        return snapshot(timestampMs)
    }

    /**
     * This is read-only: projection is computed on the fly from lastOutputAtMs, so calling it
     * later than the last update shifts coasting and moving tracks forward by up to
     * maxPredictionMs.
     */
    @Synchronized
    fun snapshot(timestampMs: Long = System.currentTimeMillis()): List<Track> {
        return tracks.values
            .sortedBy { it.id }
            .map { it.toTrack(maxMisses, timestampMs, maxPredictionMs) }
    }

    @Synchronized
    fun stats(): TrackerStats {
        val recent = recentSummary()
        return TrackerStats(
            activeTracks = tracks.size,
            stableTracks = tracks.values.count {
                // Stable means matched in at least 3 updates and currently missing no more than 1
                // frame; projected counts every track now coasting.
                it.ageFrames >= STABLE_TRACK_AGE_FRAMES &&
                    it.missedFrames <= STABLE_TRACK_MAX_MISSES
            },
            projectedTracks = tracks.values.count { it.missedFrames > 0 },
            totalTracksStarted = totalTracksStarted,
            totalTrackMatches = totalTrackMatches,
            totalTrackMisses = totalTrackMisses,
            totalTracksDropped = totalTracksDropped,
            totalDuplicateStartsSuppressed = totalDuplicateStartsSuppressed,
            recentTrackingFrames = recent.frames,
            recentDetections = recent.detections,
            recentTrackMatches = recent.matches,
            recentNewTracks = recent.newTracks,
            recentTrackMisses = recent.misses,
            recentTracksDropped = recent.drops,
            recentDuplicateStartsSuppressed = recent.duplicateStartsSuppressed,
            recentTrackMatchRate = recent.matchRate,
            recentTrackMissRate = recent.missRate,
            recentTrackDropRate = recent.dropRate,
            lastDetections = lastDetections,
            lastTrackMatches = lastTrackMatches,
            lastNewTracks = lastNewTracks,
            lastDroppedTracks = lastDroppedTracks,
        )
    }

    /**
     * This is a rolling window of the last 120 update calls, counted in calls rather than time.
     */
    private fun recordRecentFrame(frame: RecentTrackingFrame) {
        recentFrames.add(frame)
        while (recentFrames.size > RECENT_TRACKING_WINDOW_FRAMES) {
            recentFrames.removeFirst()
        }
    }

    /**
     * matchRate is matches over detections, missRate is misses over (matches + misses), and
     * dropRate is drops over (matches + new tracks). For example, 100 detections, 80 matches and
     * 20 misses give 0.8 and 0.2. Denominators are raised to 1, so an empty window reports 0.0.
     */
    private fun recentSummary(): RecentTrackingSummary {
        val frames = recentFrames.size
        val detections = recentFrames.sumOf { it.detections }
        val matches = recentFrames.sumOf { it.matches }
        val newTracks = recentFrames.sumOf { it.newTracks }
        val misses = recentFrames.sumOf { it.misses }
        val drops = recentFrames.sumOf { it.drops }
        val duplicateStartsSuppressed = recentFrames.sumOf { it.duplicateStartsSuppressed }
        val associatedTracks = matches + newTracks
        return RecentTrackingSummary(
            frames = frames,
            detections = detections,
            matches = matches,
            newTracks = newTracks,
            misses = misses,
            drops = drops,
            duplicateStartsSuppressed = duplicateStartsSuppressed,
            matchRate = (matches.toDouble() / detections.coerceAtLeast(1)).coerceIn(0.0, 1.0),
            missRate = (misses.toDouble() / (matches + misses).coerceAtLeast(1)).coerceIn(0.0, 1.0),
            dropRate = (drops.toDouble() / associatedTracks.coerceAtLeast(1)).coerceIn(0.0, 1.0),
        )
    }

    /**
     * Because lastOutputAtMs is reset on every call, a track coasting over many updates moves step
     * by step. Each step is capped at maxPredictionMs, but the total drift is not. For example,
     * 0.0005 per ms over 100 ms moves the centre 0.05.
     */
    private fun projectTracksForAssociation(timestampMs: Long) {
        tracks.values.forEach { track ->
            if (track.missedFrames > 0) {
                val projected = projectedCenter(track, timestampMs, maxPredictionMs)
                track.centerX = projected.x
                track.centerY = projected.y
                shiftBoxTo(track, projected.x, projected.y)
                track.lastOutputAtMs = timestampMs
            }
        }
    }

    /**
     * Greedy assignment: each round takes the single cheapest track–detection pair within its gate
     * over all remaining pairs, then removes both from the caller's sets. It stops when either set
     * empties or no pair is within its gate.
     */
    private fun associate(
        trackIds: MutableSet<String>,
        detectionIndexes: MutableSet<Int>,
        detections: List<DetectionBox>,
        timestampMs: Long,
    ): List<Match> {
        val matches = mutableListOf<Match>()

        while (trackIds.isNotEmpty() && detectionIndexes.isNotEmpty()) {
            val match = bestMatch(trackIds, detectionIndexes, detections, timestampMs) ?: break
            matches += match
            trackIds.remove(match.trackId)
            detectionIndexes.remove(match.detectionIndex)
        }

        return matches
    }

    /**
     * For a coasting track, the previous centre is already the projected one, so velocity measures
     * the correction from prediction to detection. Example with smoothing 0.6: a centre at 0.40
     * and a detection at 0.50 give 0.46 and velocityX 0.06. Over 100 ms the rate is 0.0006 per ms,
     * blended at 0.45 with the old rate. If the old rate was 0, that gives 0.00027.
     */
    private fun updateTrack(trackId: String, detection: DetectionBox, timestampMs: Long) {
        val track = tracks.getValue(trackId)
        val previousCenterX = track.centerX
        val previousCenterY = track.centerY
        val nextCenterX = lerp(track.centerX, detection.centerX, smoothing)
        val nextCenterY = lerp(track.centerY, detection.centerY, smoothing)
        // Raised to at least 1 ms so repeated or out-of-order timestamps cannot divide by zero.
        val elapsedMs = (timestampMs - track.lastSeenAtMs).coerceAtLeast(1L).toFloat()
        track.left = lerp(track.left, detection.left, smoothing)
        track.top = lerp(track.top, detection.top, smoothing)
        track.right = lerp(track.right, detection.right, smoothing)
        track.bottom = lerp(track.bottom, detection.bottom, smoothing)
        track.centerX = nextCenterX
        track.centerY = nextCenterY
        track.velocityX = nextCenterX - previousCenterX
        track.velocityY = nextCenterY - previousCenterY
        track.velocityXPerMs = lerp(track.velocityXPerMs, track.velocityX / elapsedMs, VELOCITY_SMOOTHING)
        track.velocityYPerMs = lerp(track.velocityYPerMs, track.velocityY / elapsedMs, VELOCITY_SMOOTHING)
        track.confidence = detection.confidence
        track.ageFrames += 1
        track.missedFrames = 0
        track.lastSeenAtMs = timestampMs
        track.lastOutputAtMs = timestampMs
        pushTrail(track)
    }

    /**
     * Ties are broken by iteration order, because only a strictly lower cost replaces the current
     * best; a pair beyond its gate is never considered at any cost.
     */
    private fun bestMatch(
        trackIds: Set<String>,
        detectionIndexes: Set<Int>,
        detections: List<DetectionBox>,
        timestampMs: Long,
    ): Match? {
        var best: Match? = null

        for (trackId in trackIds) {
            val track = tracks.getValue(trackId)
            val projected = projectedCenter(track, timestampMs, maxPredictionMs)
            for (detectionIndex in detectionIndexes) {
                val detection = detections[detectionIndex]
                val distance = hypot(projected.x - detection.centerX, projected.y - detection.centerY)
                val gate = associationGate(track, detection, timestampMs)
                if (distance <= gate) {
                    val cost = associationCost(track, detection, distance, gate)
                    if (best == null || cost < best.cost) {
                        best = Match(trackId, detectionIndex, distance, cost)
                    }
                }
            }
        }

        return best
    }

    /**
     * The cost is 0.75 × relative diagonal change, plus distance/gate, plus 0.55 × direction cost;
     * within the gate each term is 0..1, so the total is at most 2.3. Example: distance 0.1 with
     * gate 0.25 gives 0.4. Diagonals 0.30 and 0.24 give a size change of 0.2, which adds 0.15, for
     * a total of 0.55 when there is no direction cost.
     */
    private fun associationCost(
        track: MutableTrackedPerson,
        detection: DetectionBox,
        distance: Float,
        gate: Float,
    ): Float {
        val distanceCost = distance / gate.coerceAtLeast(0.001f)
        val detectionDiagonal = hypot(detection.right - detection.left, detection.bottom - detection.top)
        val trackDiagonal = hypot(track.right - track.left, track.bottom - track.top)
        val sizeChange = (abs(detectionDiagonal - trackDiagonal) / max(detectionDiagonal, max(trackDiagonal, 0.001f))).coerceIn(0f, 1f)
        val motionCost = motionDirectionCost(track, detection)
        return SIZE_CHANGE_COST_WEIGHT * sizeChange + distanceCost + MOTION_DIRECTION_COST_WEIGHT * motionCost
    }

    /**
     * The cosine between the last per-update velocity and the displacement from the stored centre
     * is mapped so that the same direction costs 0, a right angle 0.5 and the opposite direction
     * 1. It costs 0 when the track is nearly still or the detection barely moved.
     */
    private fun motionDirectionCost(track: MutableTrackedPerson, detection: DetectionBox): Float {
        val speed = hypot(track.velocityX, track.velocityY)
        if (speed < MIN_DIRECTIONAL_SPEED_FOR_COST) return 0f

        val deltaX = detection.centerX - track.centerX
        val deltaY = detection.centerY - track.centerY
        val movement = hypot(deltaX, deltaY)
        if (movement < MIN_DIRECTIONAL_MOVEMENT_FOR_COST) return 0f

        val similarity = ((track.velocityX * deltaX + track.velocityY * deltaY) / (speed * movement))
            .coerceIn(-1f, 1f)
        return ((1f - similarity) / 2f).coerceIn(0f, 1f)
    }

    /**
     * The gate is maxDistance, plus 1.35 × speed × time since the track was last seen, plus 0.35 ×
     * the larger diagonal, plus 0.035 per missed frame, clamped to [maxDistance, 0.45]. With
     * maxDistance 0.22, a 0.3 diagonal, 2 misses and no speed, that is 0.22 + 0.105 + 0.07 =
     * 0.395.
     */
    private fun associationGate(track: MutableTrackedPerson, detection: DetectionBox, timestampMs: Long): Float {
        val elapsedMs = (timestampMs - track.lastSeenAtMs).coerceAtLeast(0L).toFloat()
        val speedPerMs = hypot(track.velocityXPerMs, track.velocityYPerMs)
        val predictedTravel = speedPerMs * elapsedMs * PREDICTED_TRAVEL_GATE_MULTIPLIER
        val detectionDiagonal = hypot(detection.right - detection.left, detection.bottom - detection.top)
        val trackDiagonal = hypot(track.right - track.left, track.bottom - track.top)
        val boxAllowance = max(detectionDiagonal, trackDiagonal) * BOX_SIZE_GATE_FRACTION
        val missedFrameAllowance = track.missedFrames * MISSED_FRAME_GATE_STEP

        return (maxDistance + predictedTravel + boxAllowance + missedFrameAllowance)
            .coerceIn(maxDistance, MAX_ASSOCIATION_GATE)
    }

    /**
     * A leftover detection is suppressed instead of starting a track when it lies near a track
     * that has missed only 1 or 2 frames and was seen within 900 ms. Near means its centre is
     * within the duplicate gate of the projected centre, or its box overlaps the track's by IoU
     * 0.18 or more.
     */
    private fun isLikelyDuplicateStart(detection: DetectionBox, timestampMs: Long): Boolean {
        tracks.values.forEach { track ->
            if (track.missedFrames <= 0 || track.missedFrames > DUPLICATE_START_MAX_MISSES) return@forEach
            if (timestampMs - track.lastSeenAtMs > DUPLICATE_START_MAX_PROJECTION_AGE_MS) return@forEach

            val projected = projectedCenter(track, timestampMs, maxPredictionMs)
            val distance = hypot(projected.x - detection.centerX, projected.y - detection.centerY)
            val gate = duplicateStartGate(track, detection)
            if (distance <= gate || boxOverlap(track, detection) >= DUPLICATE_START_MIN_IOU) {
                return true
            }
        }
        return false
    }

    /**
     * 0.85 × the larger diagonal, kept between 0.055 and 0.18. A diagonal of 0.1 gives 0.085, 0.3
     * gives 0.18, and 0.05 gives 0.055.
     */
    private fun duplicateStartGate(track: MutableTrackedPerson, detection: DetectionBox): Float {
        val detectionDiagonal = hypot(detection.right - detection.left, detection.bottom - detection.top)
        val trackDiagonal = hypot(track.right - track.left, track.bottom - track.top)
        val adaptiveGate = max(DUPLICATE_START_MIN_GATE, max(detectionDiagonal, trackDiagonal) * DUPLICATE_START_BOX_GATE_FRACTION)
        return adaptiveGate.coerceAtMost(DUPLICATE_START_MAX_GATE)
    }

    /**
     * Intersection over union of the two boxes. For a coasting track the box has already been
     * shifted to its projected centre. Two 0.2 × 0.2 boxes offset by 0.1 share 0.02 of a 0.06
     * union, giving 0.333.
     */
    private fun boxOverlap(track: MutableTrackedPerson, detection: DetectionBox): Float {
        val left = max(track.left, detection.left)
        val top = max(track.top, detection.top)
        val right = min(track.right, detection.right)
        val bottom = min(track.bottom, detection.bottom)
        val intersectionWidth = (right - left).coerceAtLeast(0f)
        val intersectionHeight = (bottom - top).coerceAtLeast(0f)
        val intersection = intersectionWidth * intersectionHeight
        if (intersection <= 0f) return 0f

        val trackArea = (track.right - track.left).coerceAtLeast(0f) * (track.bottom - track.top).coerceAtLeast(0f)
        val detectionArea = (detection.right - detection.left).coerceAtLeast(0f) * (detection.bottom - detection.top).coerceAtLeast(0f)
        val union = trackArea + detectionArea - intersection
        return if (union <= 0f) 0f else (intersection / union).coerceIn(0f, 1f)
    }

    /**
     * Every update adds exactly one point per track, matched or coasting, and keeps only the
     * newest maxTrailPoints.
     */
    private fun pushTrail(track: MutableTrackedPerson) {
        track.trail.add(TrackPoint(track.centerX, track.centerY))
        while (track.trail.size > maxTrailPoints) {
            track.trail.removeFirst()
        }
    }

    /**
     * These parameters shadow the fields of the same name. Displayed confidence shrinks linearly
     * with misses: with maxMisses 4 and 2 misses it is scaled by 1 − 2/5 = 0.6. The box is rebuilt
     * around the projected centre from the stored width and height, each edge clamped separately,
     * so it shrinks at the frame border.
     */
    private fun MutableTrackedPerson.toTrack(maxMisses: Int, timestampMs: Long, maxPredictionMs: Long): Track {
        // Display highest for fresh detections, then fade as the track coasts.
        val confidenceScale = 1f - missedFrames / (maxMisses + 1f)
        val displayedConfidence = confidence * confidenceScale
        val projectionAgeMs = (timestampMs - lastSeenAtMs).coerceAtLeast(0L)
        val projected = projectedCenter(this, timestampMs, maxPredictionMs)
        val width = right - left
        val height = bottom - top
        return Track(
            id = id,
            centerX = projected.x,
            centerY = projected.y,
            confidence = displayedConfidence.coerceIn(0f, 1f),
            ageFrames = ageFrames,
            left = (projected.x - width / 2f).coerceIn(0f, 1f),
            top = (projected.y - height / 2f).coerceIn(0f, 1f),
            right = (projected.x + width / 2f).coerceIn(0f, 1f),
            bottom = (projected.y + height / 2f).coerceIn(0f, 1f),
            velocityX = velocityX,
            velocityY = velocityY,
            missedFrames = missedFrames,
            projectionAgeMs = projectionAgeMs,
            trail = trail.toList(),
        )
    }

    /**
     * Elapsed time counts from lastOutputAtMs, is clamped to 0..maxPredictionMs, and the result is
     * clamped to 0..1. A centre at 0.9 moving 0.001 per ms, capped at 700 ms, lands at 1.0 instead
     * of 1.6.
     */
    private fun projectedCenter(track: MutableTrackedPerson, timestampMs: Long, maxPredictionMs: Long): TrackPoint {
        val elapsedMs = (timestampMs - track.lastOutputAtMs).coerceIn(0L, maxPredictionMs).toFloat()
        return TrackPoint(
            x = (track.centerX + track.velocityXPerMs * elapsedMs).coerceIn(0f, 1f),
            y = (track.centerY + track.velocityYPerMs * elapsedMs).coerceIn(0f, 1f),
        )
    }

    /**
     * Edges are clamped independently and width is read back from them on the next shift, so a box
     * pushed against the border stays narrower afterwards.
     */
    private fun shiftBoxTo(track: MutableTrackedPerson, centerX: Float, centerY: Float) {
        val width = track.right - track.left
        val height = track.bottom - track.top
        track.left = (centerX - width / 2f).coerceIn(0f, 1f)
        track.right = (centerX + width / 2f).coerceIn(0f, 1f)
        track.top = (centerY - height / 2f).coerceIn(0f, 1f)
        track.bottom = (centerY + height / 2f).coerceIn(0f, 1f)
    }

    /**
     * Keeps a detection's position in the caller's list after filtering and sorting.
     */
    private data class IndexedDetection(
        val index: Int,
        val detection: DetectionBox,
    )

    /**
     * bestMatch compares and keeps pairs by cost.
     */
    private data class Match(
        val trackId: String,
        val detectionIndex: Int,
        val distance: Float,
        val cost: Float,
    )

    /**
     * The counts from a single update call, kept in recentFrames.
     */
    private data class RecentTrackingFrame(
        val detections: Int,
        val matches: Int,
        val newTracks: Int,
        val misses: Int,
        val drops: Int,
        val duplicateStartsSuppressed: Int,
    )

    private data class RecentTrackingSummary(
        val frames: Int,
        val detections: Int,
        val matches: Int,
        val newTracks: Int,
        val misses: Int,
        val drops: Int,
        val duplicateStartsSuppressed: Int,
        val matchRate: Double,
        val missRate: Double,
        val dropRate: Double,
    )

    /**
     * velocityX and velocityY are the centre change at the last match, which the direction cost
     * uses. The PerMs fields are the smoothed rates that drive prediction and the gate.
     * lastSeenAtMs is the last match, while lastOutputAtMs is the time projection was last
     * applied.
     */
    private data class MutableTrackedPerson(
        val id: String,
        var left: Float,
        var top: Float,
        var right: Float,
        var bottom: Float,
        var centerX: Float,
        var centerY: Float,
        var confidence: Float,
        var velocityX: Float = 0f,
        var velocityY: Float = 0f,
        var velocityXPerMs: Float = 0f,
        var velocityYPerMs: Float = 0f,
        var ageFrames: Int = 1,
        var missedFrames: Int = 0,
        var lastSeenAtMs: Long = System.currentTimeMillis(),
        var lastOutputAtMs: Long = lastSeenAtMs,
        val trail: ArrayDeque<TrackPoint> = ArrayDeque(),
    )

    /**
     * Distances and gates are in the same 0..1 units as the boxes.
     */
    private companion object {
        private const val BOX_SIZE_GATE_FRACTION = 0.35f
        private const val PREDICTED_TRAVEL_GATE_MULTIPLIER = 1.35f
        private const val MISSED_FRAME_GATE_STEP = 0.035f
        private const val MAX_ASSOCIATION_GATE = 0.45f
        private const val SIZE_CHANGE_COST_WEIGHT = 0.75f
        private const val MOTION_DIRECTION_COST_WEIGHT = 0.55f
        private const val MIN_DIRECTIONAL_MOVEMENT_FOR_COST = 0.010f
        private const val MIN_DIRECTIONAL_SPEED_FOR_COST = 0.015f
        private const val RECENT_TRACKING_WINDOW_FRAMES = 120
        private const val STABLE_TRACK_MAX_MISSES = 1
        private const val STABLE_TRACK_AGE_FRAMES = 3
        private const val DUPLICATE_START_MAX_MISSES = 2
        private const val DUPLICATE_START_MAX_PROJECTION_AGE_MS = 900L
        private const val DUPLICATE_START_MIN_GATE = 0.055f
        private const val DUPLICATE_START_MAX_GATE = 0.18f
        private const val DUPLICATE_START_BOX_GATE_FRACTION = 0.85f
        private const val DUPLICATE_START_MIN_IOU = 0.18f
        private const val VELOCITY_SMOOTHING = 0.45f
    }
}

// Linear interpolation from current towards next by alpha.
private fun lerp(current: Float, next: Float, alpha: Float): Float {
    // Alpha 0 keeps current and alpha 1 takes next; for example, lerp(0.4, 0.5, 0.6) = 0.46.
    return current + (next - current) * alpha
}
