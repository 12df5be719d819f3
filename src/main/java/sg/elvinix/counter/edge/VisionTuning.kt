/*
 * Holds the detection and tracking thresholds, clamps them to fixed ranges, and turns them into a
 * stable text key. A detection threshold of zero means the threshold comes from the profile's
 * yoloScoreThreshold instead of this object. normalized() clamps every field and keeps continue
 * confidence no higher than start confidence. signature() normalizes first, then joins the four
 * effective settings with "|", so tunings that clamp to the same values give the same key. Two
 * presets supply fixed looser and stricter values.
 */
package sg.elvinix.counter.edge

import java.util.Locale

data class VisionTuning(
    val detectionScoreThreshold: Float = AUTO_DETECTION_THRESHOLD,
    val trackStartConfidence: Float = DEFAULT_TRACK_START_CONFIDENCE,
    val trackContinueConfidence: Float = DEFAULT_TRACK_CONTINUE_CONFIDENCE,
    val maxTrackMisses: Int = DEFAULT_MAX_TRACK_MISSES,
) {
    /**
     * A positive value is clamped to 0.05–0.70, so 0.9 gives 0.70 and 0.01 gives 0.05. Zero or a
     * negative value falls back to the profile's threshold.
     */
    fun detectionThreshold(profile: AiPerformanceProfile): Float {
        return if (detectionScoreThreshold > 0f) {
            detectionScoreThreshold.coerceIn(MIN_DETECTION_THRESHOLD, MAX_DETECTION_THRESHOLD)
        } else {
            profile.yoloScoreThreshold
        }
    }

    fun normalized(): VisionTuning {
        val start = trackStartConfidence.coerceIn(MIN_TRACK_START_CONFIDENCE, MAX_TRACK_START_CONFIDENCE)
        // Continue confidence is clamped to its own range and then capped at the start value. For
        // example, start 0.10 and continue 0.60 give 0.60 after clamping, then 0.10 after the cap.
        val continueConfidence = trackContinueConfidence
            .coerceIn(MIN_TRACK_CONTINUE_CONFIDENCE, MAX_TRACK_CONTINUE_CONFIDENCE)
            .coerceAtMost(start)
        // Detection is clamped from 0 up, so a negative value becomes 0, meaning auto. A positive
        // value below 0.05 is kept here and is only raised to 0.05 inside detectionThreshold.
        return copy(
            detectionScoreThreshold = detectionScoreThreshold.coerceIn(AUTO_DETECTION_THRESHOLD, MAX_DETECTION_THRESHOLD),
            trackStartConfidence = start,
            trackContinueConfidence = continueConfidence,
            maxTrackMisses = maxTrackMisses.coerceIn(MIN_TRACK_MISSES, MAX_TRACK_MISSES),
        )
    }

    /**
     * With the defaults, the key is the profile threshold at three decimals followed by
     * "|0.350|0.150|8".
     */
    fun signature(profile: AiPerformanceProfile): String {
        val normalized = normalized()
        return listOf(
            normalizedSetting(normalized.detectionThreshold(profile)),
            normalizedSetting(normalized.trackStartConfidence),
            normalizedSetting(normalized.trackContinueConfidence),
            normalized.maxTrackMisses.toString(),
        ).joinToString("|")
    }

    companion object {
        /**
         * Zero is the marker that tells detectionThreshold to defer to the profile.
         */
        const val AUTO_DETECTION_THRESHOLD = 0f
        const val MIN_DETECTION_THRESHOLD = 0.05f
        const val MAX_DETECTION_THRESHOLD = 0.70f
        const val DEFAULT_TRACK_START_CONFIDENCE = 0.35f
        const val MIN_TRACK_START_CONFIDENCE = 0.10f
        const val MAX_TRACK_START_CONFIDENCE = 0.90f
        const val DEFAULT_TRACK_CONTINUE_CONFIDENCE = 0.15f
        const val MIN_TRACK_CONTINUE_CONFIDENCE = 0.05f
        const val MAX_TRACK_CONTINUE_CONFIDENCE = 0.60f
        const val DEFAULT_MAX_TRACK_MISSES = 8
        const val MIN_TRACK_MISSES = 1
        const val MAX_TRACK_MISSES = 20
        const val SENSITIVE_DETECTION_THRESHOLD = 0.08f
        const val SENSITIVE_TRACK_START_CONFIDENCE = 0.18f
        const val SENSITIVE_TRACK_CONTINUE_CONFIDENCE = 0.07f
        const val SENSITIVE_MAX_TRACK_MISSES = 12
        const val STRICT_DETECTION_THRESHOLD = 0.45f
        const val STRICT_TRACK_START_CONFIDENCE = 0.55f
        const val STRICT_TRACK_CONTINUE_CONFIDENCE = 0.25f
        const val STRICT_MAX_TRACK_MISSES = 5

        /**
         * Every preset value already lies inside its range, and continue is at or below start, so
         * normalized() leaves both presets unchanged.
         */
        fun sensitivePreset(): VisionTuning = VisionTuning(
            detectionScoreThreshold = SENSITIVE_DETECTION_THRESHOLD,
            trackStartConfidence = SENSITIVE_TRACK_START_CONFIDENCE,
            trackContinueConfidence = SENSITIVE_TRACK_CONTINUE_CONFIDENCE,
            maxTrackMisses = SENSITIVE_MAX_TRACK_MISSES,
        )

        fun strictPreset(): VisionTuning = VisionTuning(
            detectionScoreThreshold = STRICT_DETECTION_THRESHOLD,
            trackStartConfidence = STRICT_TRACK_START_CONFIDENCE,
            trackContinueConfidence = STRICT_TRACK_CONTINUE_CONFIDENCE,
            maxTrackMisses = STRICT_MAX_TRACK_MISSES,
        )
    }
}

/**
 * Locale.US keeps a dot as the decimal separator on any device locale, so keys compare equal. For
 * example, 0.35f becomes "0.350".
 */
internal fun normalizedSetting(value: Float): String = String.format(Locale.US, "%.3f", value)
