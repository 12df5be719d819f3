/*
 * Stores device credentials, AI and vision tuning, counting-line and detection-zone calibration,
 * and commissioning QA records (an empty-scene validation and a preview trial) in one private
 * SharedPreferences file. A configuration signature ties each QA record to the setup it was
 * measured under. The signature is a pipe-joined string of credentials, AI settings and
 * three-decimal geometry, and readers drop any record whose saved signature matches neither the
 * current nor the legacy form. save() compares signatures to decide whether the setup changed,
 * then clears QA state and lets the safety policy settle official counting. The empty-scene
 * validation comes before the preview trial, because recording a new empty scene wipes the trial
 * and each trial stores the empty-scene time it was bound to.
 */
package sg.elvinix.counter.edge

import android.content.Context
import android.content.SharedPreferences
import java.time.Instant
import java.util.Locale
import java.util.UUID
import kotlin.math.abs

class DeviceSettings(context: Context) {
    /**
     * Keeps the application context rather than the caller's, so a long-lived instance does not
     * retain an Activity.
     */
    val context: Context = context.applicationContext
    private val prefs: SharedPreferences = context.getSharedPreferences("sozo-device", Context.MODE_PRIVATE)

    /**
     * Returns null unless serverUrl, deviceId and token are all stored. Only eventId has a
     * fallback ("default-event"), so a device registered without an event still gets credentials.
     */
    fun credentials(): DeviceCredentials? {
        val serverUrl = prefs.getString("serverUrl", null) ?: return null
        val deviceId = prefs.getString("deviceId", null) ?: return null
        val token = prefs.getString("token", null) ?: return null
        return DeviceCredentials(
            serverUrl = serverUrl,
            deviceId = deviceId,
            token = token,
            eventId = prefs.getString("eventId", "default-event") ?: "default-event"
        )
    }

    fun aiDetectionEnabled(): Boolean = prefs.getBoolean("aiDetectionEnabled", false)

    fun officialCountingEnabled(): Boolean = prefs.getBoolean("officialCountingEnabled", false)

    fun rtspUrl(): String? = prefs.getString("", null)

    /**
     * Saving the URL already stored does nothing. Any other value, including null, turns official
     * counting off, forgets the commissioning reset and clears both QA records. The stream URL is
     * not part of the configuration signature, so signature checks alone would never invalidate
     * those records.
     */
    fun saveRtspUrl(url: String?) {
        if (rtspUrl() == url) return
        prefs.edit()
            .putString("", url)
            .putBoolean("officialCountingEnabled", false)
            .remove("commissioningResetAt")
            .apply()
        clearEmptySceneValidation()
    }

    fun localManagementEnabled(): Boolean = prefs.getBoolean("localManagementEnabled", true)

    /**
     * Read values are clamped to 1024..65535, so a stored 80 reads back as 1024 and 70000 as
     * 65535. The default is 8088.
     */
    fun localManagementPort(): Int = prefs.getInt("localManagementPort", 8088).coerceIn(1024, 65535)

    /**
     * Clamped on read as well as on write, so a stored 2 reads as 5 and 900 reads as 300.
     */
    fun serverUpdateIntervalSeconds(): Int = prefs.getInt(
        "serverUpdateIntervalSeconds",
        DEFAULT_SERVER_UPDATE_INTERVAL_SECONDS
    ).coerceIn(MIN_SERVER_UPDATE_INTERVAL_SECONDS, MAX_SERVER_UPDATE_INTERVAL_SECONDS)

    /**
     * Clamping before storing keeps the stored value equal to what serverUpdateIntervalSeconds()
     * returns.
     */
    fun saveServerUpdateIntervalSeconds(seconds: Int) {
        prefs.edit()
            .putInt(
                "serverUpdateIntervalSeconds",
                seconds.coerceIn(MIN_SERVER_UPDATE_INTERVAL_SECONDS, MAX_SERVER_UPDATE_INTERVAL_SECONDS)
            )
            .apply()
    }

    /**
     * Writes geometry with the same clamping as save(): line points to 0..1 and the in-direction
     * to -1..1. It unconditionally drops the commissioning reset and every QA field, including the
     * trial's empty-scene link, so any earlier QA no longer applies to the new geometry.
     */
    fun saveCalibration(countingLine: CountingLine, detectionZone: DetectionZone) {
        val normalizedZone = detectionZone.normalized()
        prefs.edit()
            .putFloat("zoneLeft", normalizedZone.left)
            .putFloat("zoneTop", normalizedZone.top)
            .putFloat("zoneRight", normalizedZone.right)
            .putFloat("zoneBottom", normalizedZone.bottom)
            .putFloat("lineStartX", countingLine.startX.coerceIn(0f, 1f))
            .putFloat("lineStartY", countingLine.startY.coerceIn(0f, 1f))
            .putFloat("lineEndX", countingLine.endX.coerceIn(0f, 1f))
            .putFloat("lineEndY", countingLine.endY.coerceIn(0f, 1f))
            .putFloat("lineInDirectionX", countingLine.inDirectionX.coerceIn(-1f, 1f))
            .putFloat("lineInDirectionY", countingLine.inDirectionY.coerceIn(-1f, 1f))
            .remove("commissioningResetAt")
            .remove("previewTrialValidatedAt")
            .remove("previewTrialLastObservedAt")
            .remove("previewTrialInObserved")
            .remove("previewTrialOutObserved")
            .remove("previewTrialConfigurationSignature")
            .remove("previewTrialEmptySceneValidatedAt")
            .remove("emptySceneValidatedAt")
            .remove("emptySceneDetectionRate")
            .remove("emptySceneDetectedFrameRate")
            .remove("emptySceneRecentInferenceFrames")
            .remove("emptySceneRecentDetectionCount")
            .remove("emptySceneActiveTracks")
            .remove("emptySceneStableTracks")
            .remove("emptySceneConfigurationSignature")
            .apply()
        // The stored signature follows the new line and zone, so the next save() does not count
        // them as a changed configuration and clear the QA done after this calibration.
        if (prefs.contains("configurationSignature")) {
            // Editor.apply() updates the in-memory map before returning, so
            // currentConfigurationSignature() here already sees the new zone and line. On a device
            // that save() has never run on, no signature exists yet, and this step is skipped.
            prefs.edit().putString("configurationSignature", currentConfigurationSignature()).apply()
        }
    }

    /**
     * Reuses a stored token of 16 or more characters. Otherwise it generates a UUID, strips the
     * dashes to get 32 hex characters, and stores it, so the first call creates the token and
     * later calls return the same one. A shorter stored value is replaced.
     */
    fun localManagementToken(): String {
        val existing = prefs.getString("localManagementToken", "").orEmpty()
        if (existing.length >= 16) return existing
        val generated = UUID.randomUUID().toString().replace("-", "")
        prefs.edit().putString("localManagementToken", generated).apply()
        return generated
    }

    /**
     * Shows the first and last four characters, so 24 of 32 characters stay hidden. Calling it can
     * create the token as a side effect.
     */
    fun maskedLocalManagementToken(): String {
        val token = localManagementToken()
        return token.take(4) + "..." + token.takeLast(4)
    }

    fun commissioningResetAt(): String = prefs.getString("commissioningResetAt", "").orEmpty()

    /**
     * A missing key reads as "", so "done" means some timestamp was stored by
     * markCommissioningReset().
     */
    fun isCommissioningResetDone(): Boolean = commissioningResetAt().isNotBlank()

    /**
     * Returns the stored trial only if PreviewTrialBindingPolicy accepts its binding. The binding
     * combines whether the trial's signature still matches, whether the empty scene is validated,
     * and the empty-scene time saved with the trial versus the current one. Otherwise it returns a
     * default PreviewTrialValidation, so stale flags are never reported.
     */
    fun previewTrialValidation(): PreviewTrialValidation {
        val signature = prefs.getString("previewTrialConfigurationSignature", "").orEmpty()
        val empty = emptySceneValidation()
        val trialLinkedEmpty = prefs.getString("previewTrialEmptySceneValidatedAt", "").orEmpty()
        return if (PreviewTrialBindingPolicy.valid(
                PreviewTrialBindingInput(
                    configurationMatches = isCurrentOrLegacyConfigurationSignature(signature),
                    emptySceneValidated = empty.validated,
                    previewTrialEmptySceneValidatedAt = trialLinkedEmpty,
                    currentEmptySceneValidatedAt = empty.validatedAt
                )
            )
        ) {
            PreviewTrialValidation(
                inObserved = prefs.getBoolean("previewTrialInObserved", false),
                outObserved = prefs.getBoolean("previewTrialOutObserved", false),
                completedAt = prefs.getString("previewTrialValidatedAt", "").orEmpty(),
                lastObservedAt = prefs.getString("previewTrialLastObservedAt", "").orEmpty(),
                emptySceneValidatedAt = trialLinkedEmpty
            ).normalized()
        } else {
            PreviewTrialValidation()
        }
    }

    /**
     * Each call re-reads preferences and recomputes the signatures; nothing is cached.
     */
    fun previewTrialValidatedAt(): String = previewTrialValidation().completedAt

    fun isPreviewTrialValidated(): Boolean = previewTrialValidation().validated

    /**
     * A blank or mismatched signature yields a default EmptySceneValidation. Rates are stored as
     * strings and parsed back, so an unparsable value becomes 0.0 instead of throwing.
     */
    fun emptySceneValidation(): EmptySceneValidation {
        val signature = prefs.getString("emptySceneConfigurationSignature", "").orEmpty()
        if (!isCurrentOrLegacyConfigurationSignature(signature)) return EmptySceneValidation()
        return EmptySceneValidation(
            validatedAt = prefs.getString("emptySceneValidatedAt", "").orEmpty(),
            detectionRate = prefs.getString("emptySceneDetectionRate", "0.0")?.toDoubleOrNull() ?: 0.0,
            detectedFrameRate = prefs.getString("emptySceneDetectedFrameRate", "0.0")?.toDoubleOrNull() ?: 0.0,
            recentInferenceFrames = prefs.getInt("emptySceneRecentInferenceFrames", 0),
            recentDetectionCount = prefs.getInt("emptySceneRecentDetectionCount", 0),
            activeTracks = prefs.getInt("emptySceneActiveTracks", 0),
            stableTracks = prefs.getInt("emptySceneStableTracks", 0)
        )
    }

    fun isEmptySceneValidated(): Boolean = emptySceneValidation().validated

    fun aiProfile(): AiPerformanceProfile = AiPerformanceProfile.fromId(
        prefs.getString("aiProfile", AiPerformanceProfile.BALANCED.id)
    )

    /**
     * Missing keys fall back to the VisionTuning defaults, and the result is normalized before
     * use.
     */
    fun visionTuning(): VisionTuning = VisionTuning(
        detectionScoreThreshold = prefs.getFloat("detectionScoreThreshold", VisionTuning.AUTO_DETECTION_THRESHOLD),
        trackStartConfidence = prefs.getFloat("trackStartConfidence", VisionTuning.DEFAULT_TRACK_START_CONFIDENCE),
        trackContinueConfidence = prefs.getFloat(
            "trackContinueConfidence",
            VisionTuning.DEFAULT_TRACK_CONTINUE_CONFIDENCE
        ),
        maxTrackMisses = prefs.getInt("maxTrackMisses", VisionTuning.DEFAULT_MAX_TRACK_MISSES)
    ).normalized()

    /**
     * The default line runs horizontally across the middle of the frame, from (0.25, 0.5) to
     * (0.75, 0.5), with in-direction (0, 1). The line and zone ids are fixed, so only one line
     * exists.
     */
    fun countingLine(): CountingLine = CountingLine(
        id = "default-line",
        zoneId = "main-entry",
        startX = prefs.getFloat("lineStartX", 0.25f),
        startY = prefs.getFloat("lineStartY", 0.5f),
        endX = prefs.getFloat("lineEndX", 0.75f),
        endY = prefs.getFloat("lineEndY", 0.5f),
        inDirectionX = prefs.getFloat("lineInDirectionX", 0.0f),
        inDirectionY = prefs.getFloat("lineInDirectionY", 1.0f)
    )

    /**
     * The default zone covers the whole frame, from (0, 0) to (1, 1).
     */
    fun detectionZone(): DetectionZone = DetectionZone(
        id = "main-zone",
        left = prefs.getFloat("zoneLeft", 0f),
        top = prefs.getFloat("zoneTop", 0f),
        right = prefs.getFloat("zoneRight", 1f),
        bottom = prefs.getFloat("zoneBottom", 1f)
    ).normalized()

    /**
     * Each parameter defaults to its currently stored value, so callers pass only what changes.
     * The whole write goes through commit(), so it is on disk when the method returns.
     */
    fun save(
        credentials: DeviceCredentials,
        aiDetectionEnabled: Boolean = aiDetectionEnabled(),
        officialCountingEnabled: Boolean = officialCountingEnabled(),
        aiProfile: AiPerformanceProfile = aiProfile(),
        visionTuning: VisionTuning = visionTuning(),
        detectionZone: DetectionZone = detectionZone(),
        countingLine: CountingLine = countingLine()
    ) {
        val normalizedTuning = visionTuning.normalized()
        val normalizedZone = detectionZone.normalized()
        // Built from the normalized inputs, so it matches what currentConfigurationSignature()
        // will compute after the write.
        val nextConfigurationSignature = configurationSignature(
            credentials = credentials,
            aiDetectionEnabled = aiDetectionEnabled,
            aiProfile = aiProfile,
            visionTuning = normalizedTuning,
            detectionZone = normalizedZone,
            countingLine = countingLine
        )
        // A null here means save() has never run, and the first save is not treated as a change.
        val currentStoredSignature = prefs.getString("configurationSignature", null)
        // Computed from the values stored now, not the incoming ones. A stored signature in the
        // older format that still describes the stored settings therefore counts as unchanged.
        val currentLegacySignature = legacyConfigurationSignature(
            credentials = credentials(),
            aiDetectionEnabled = aiDetectionEnabled(),
            officialCountingEnabled = officialCountingEnabled(),
            aiProfile = aiProfile(),
            visionTuning = visionTuning(),
            detectionZone = detectionZone(),
            countingLine = countingLine()
        )
        // Example: the stored signature is "A", the incoming settings give "B", and the stored
        // settings give legacy "L", so the configuration changed. Toggling only
        // officialCountingEnabled leaves next equal to stored, because the current format leaves
        // that flag out.
        val configurationChanged = currentStoredSignature != null &&
            currentStoredSignature != nextConfigurationSignature &&
            currentStoredSignature != currentLegacySignature
        // The policy receives both the requested flag and the change verdict, and only its result
        // is stored.
        val effectiveOfficialCountingEnabled = DeviceSettingsSafetyPolicy.effectiveOfficialCountingEnabled(
            requestedOfficialCountingEnabled = officialCountingEnabled,
            commissioningConfigurationChanged = configurationChanged
        )
        prefs.edit()
            .putString("serverUrl", credentials.serverUrl)
            .putString("deviceId", credentials.deviceId)
            .putString("token", credentials.token)
            .putString("eventId", credentials.eventId)
            .putBoolean("aiDetectionEnabled", aiDetectionEnabled)
            .putBoolean("officialCountingEnabled", effectiveOfficialCountingEnabled)
            .putString("aiProfile", aiProfile.id)
            .putFloat("detectionScoreThreshold", normalizedTuning.detectionScoreThreshold)
            .putFloat("trackStartConfidence", normalizedTuning.trackStartConfidence)
            .putFloat("trackContinueConfidence", normalizedTuning.trackContinueConfidence)
            .putInt("maxTrackMisses", normalizedTuning.maxTrackMisses)
            .putFloat("zoneLeft", normalizedZone.left)
            .putFloat("zoneTop", normalizedZone.top)
            .putFloat("zoneRight", normalizedZone.right)
            .putFloat("zoneBottom", normalizedZone.bottom)
            .putFloat("lineStartX", countingLine.startX.coerceIn(0f, 1f))
            .putFloat("lineStartY", countingLine.startY.coerceIn(0f, 1f))
            .putFloat("lineEndX", countingLine.endX.coerceIn(0f, 1f))
            .putFloat("lineEndY", countingLine.endY.coerceIn(0f, 1f))
            .putFloat("lineInDirectionX", countingLine.inDirectionX.coerceIn(-1f, 1f))
            .putFloat("lineInDirectionY", countingLine.inDirectionY.coerceIn(-1f, 1f))
            .putString("configurationSignature", nextConfigurationSignature)
            .apply {
                // This apply is Kotlin's scope function, not Editor.apply(). The removals join the
                // same editor and are committed together with the puts, so no state mixes new
                // settings with old QA.
                if (configurationChanged) {
                    remove("commissioningResetAt")
                        .remove("previewTrialValidatedAt")
                        .remove("previewTrialLastObservedAt")
                        .remove("previewTrialInObserved")
                        .remove("previewTrialOutObserved")
                        .remove("previewTrialConfigurationSignature")
                        .remove("emptySceneValidatedAt")
                        .remove("emptySceneDetectionRate")
                        .remove("emptySceneDetectedFrameRate")
                        .remove("emptySceneRecentInferenceFrames")
                        .remove("emptySceneRecentDetectionCount")
                        .remove("emptySceneActiveTracks")
                        .remove("emptySceneStableTracks")
                        .remove("emptySceneConfigurationSignature")
                }
            }
            // Persisted synchronously.
            .commit()
    }

    /**
     * Instant.toString() gives an ISO-8601 UTC timestamp.
     */
    fun markCommissioningReset() {
        prefs.edit().putString("commissioningResetAt", Instant.now().toString()).apply()
    }

    /**
     * ORs the given direction into the stored flags. If the stored trial is currently invalid,
     * current is the default, so observation starts over. Example: IN at t1, then OUT at t2, sets
     * completedAt to t2; a later IN at t3 keeps t2. The current signature and empty-scene time are
     * stored with the trial, binding it to both.
     */
    fun markPreviewTrialDirection(direction: Direction, observedAt: String = Instant.now().toString()): PreviewTrialValidation {
        val current = previewTrialValidation()
        val inObserved = current.inObserved || direction == Direction.IN
        val outObserved = current.outObserved || direction == Direction.OUT
        // Once validated, the original completion time is kept.
        val completedAt = if (current.validated) current.completedAt else if (inObserved && outObserved) observedAt else ""
        prefs.edit()
            .putBoolean("previewTrialInObserved", inObserved)
            .putBoolean("previewTrialOutObserved", outObserved)
            .putString("previewTrialValidatedAt", completedAt)
            .putString("previewTrialLastObservedAt", observedAt)
            .putString("previewTrialConfigurationSignature", currentConfigurationSignature())
            .putString("previewTrialEmptySceneValidatedAt", emptySceneValidation().validatedAt)
            .apply()
        // Built from the values just written instead of re-reading them.
        return PreviewTrialValidation(
            inObserved = inObserved,
            outObserved = outObserved,
            completedAt = completedAt,
            lastObservedAt = observedAt,
            emptySceneValidatedAt = emptySceneValidation().validatedAt
        )
    }

    /**
     * Leaves the empty-scene record in place; only the trial is reset.
     */
    fun clearPreviewTrialValidation() {
        prefs.edit()
            .remove("previewTrialValidatedAt")
            .remove("previewTrialLastObservedAt")
            .remove("previewTrialInObserved")
            .remove("previewTrialOutObserved")
            .remove("previewTrialConfigurationSignature")
            .remove("previewTrialEmptySceneValidatedAt")
            .apply()
    }

    fun markEmptySceneValidated(
        status: RuntimeStatus,
        validatedAt: String = Instant.now().toString()
    ): EmptySceneValidation {
        val rate = EmptySceneQaPolicy.detectionRate(status)
        val detectedFrameRate = EmptySceneQaPolicy.detectedFrameRate(status)
        prefs.edit()
            // A new empty-scene validation discards any earlier preview trial.
            .remove("previewTrialValidatedAt")
            .remove("previewTrialLastObservedAt")
            .remove("previewTrialInObserved")
            .remove("previewTrialOutObserved")
            .remove("previewTrialConfigurationSignature")
            .remove("previewTrialEmptySceneValidatedAt")
            .putString("emptySceneValidatedAt", validatedAt)
            .putString("emptySceneDetectionRate", rate.toString())
            .putString("emptySceneDetectedFrameRate", detectedFrameRate.toString())
            .putInt("emptySceneRecentInferenceFrames", status.recentInferenceFrames)
            .putInt("emptySceneRecentDetectionCount", status.recentDetectionCount)
            .putInt("emptySceneActiveTracks", status.activeTracks)
            .putInt("emptySceneStableTracks", status.stableTracks)
            .putString("emptySceneConfigurationSignature", currentConfigurationSignature())
            .apply()
        return EmptySceneValidation(
            validatedAt = validatedAt,
            detectionRate = rate,
            detectedFrameRate = detectedFrameRate,
            recentInferenceFrames = status.recentInferenceFrames,
            recentDetectionCount = status.recentDetectionCount,
            activeTracks = status.activeTracks,
            stableTracks = status.stableTracks
        )
    }

    /**
     * Clears the trial together with the empty scene, because every trial records the empty-scene
     * time it was bound to.
     */
    fun clearEmptySceneValidation() {
        prefs.edit()
            .remove("emptySceneValidatedAt")
            .remove("emptySceneDetectionRate")
            .remove("emptySceneDetectedFrameRate")
            .remove("emptySceneRecentInferenceFrames")
            .remove("emptySceneRecentDetectionCount")
            .remove("emptySceneActiveTracks")
            .remove("emptySceneStableTracks")
            .remove("emptySceneConfigurationSignature")
            .remove("previewTrialValidatedAt")
            .remove("previewTrialLastObservedAt")
            .remove("previewTrialInObserved")
            .remove("previewTrialOutObserved")
            .remove("previewTrialConfigurationSignature")
            .remove("previewTrialEmptySceneValidatedAt")
            .apply()
    }

    /**
     * With no credentials stored, four empty strings stand in so that a signature can still be
     * computed and compared.
     */
    fun currentConfigurationSignature(): String {
        return configurationSignature(
            credentials = credentials() ?: DeviceCredentials("", "", "", ""),
            aiDetectionEnabled = aiDetectionEnabled(),
            aiProfile = aiProfile(),
            visionTuning = visionTuning(),
            detectionZone = detectionZone(),
            countingLine = countingLine()
        )
    }

    /**
     * A blank signature never matches, so an absent QA record is always treated as invalid.
     */
    private fun isCurrentOrLegacyConfigurationSignature(signature: String): Boolean {
        if (signature.isBlank()) return false
        if (signature == currentConfigurationSignature()) return true
        // Also accept the older signature format that included the official-counting flag.
        return signature == legacyConfigurationSignature(
            credentials = credentials(),
            aiDetectionEnabled = aiDetectionEnabled(),
            officialCountingEnabled = officialCountingEnabled(),
            aiProfile = aiProfile(),
            visionTuning = visionTuning(),
            detectionZone = detectionZone(),
            countingLine = countingLine()
        )
    }

    /**
     * deviceId, token and eventId are trimmed but serverUrl is used as stored. Surrounding
     * whitespace in the ids therefore does not change the signature. Geometry goes through
     * Float.normalized(), so 0.2501 and 0.2504 both become "0.250" and compare equal.
     */
    private fun configurationSignature(
        credentials: DeviceCredentials,
        aiDetectionEnabled: Boolean,
        aiProfile: AiPerformanceProfile,
        visionTuning: VisionTuning,
        detectionZone: DetectionZone,
        countingLine: CountingLine
    ): String = listOf(
        credentials.serverUrl,
        credentials.deviceId.trim(),
        credentials.token.trim(),
        credentials.eventId.trim(),
        aiDetectionEnabled.toString(),
        aiProfile.id,
        visionTuning.signature(aiProfile),
        detectionZone.left.normalized(),
        detectionZone.top.normalized(),
        detectionZone.right.normalized(),
        detectionZone.bottom.normalized(),
        countingLine.startX.normalized(),
        countingLine.startY.normalized(),
        countingLine.endX.normalized(),
        countingLine.endY.normalized(),
        countingLine.inDirectionX.normalized(),
        countingLine.inDirectionY.normalized()
    ).joinToString("|")

    /**
     * Same fields as configurationSignature with officialCountingEnabled inserted after
     * aiDetectionEnabled. It accepts nullable credentials, so callers can pass credentials()
     * directly.
     */
    private fun legacyConfigurationSignature(
        credentials: DeviceCredentials?,
        aiDetectionEnabled: Boolean,
        officialCountingEnabled: Boolean,
        aiProfile: AiPerformanceProfile,
        visionTuning: VisionTuning,
        detectionZone: DetectionZone,
        countingLine: CountingLine
    ): String {
        val resolvedCredentials = credentials ?: DeviceCredentials("", "", "", "")
        return listOf(
            resolvedCredentials.serverUrl,
            resolvedCredentials.deviceId.trim(),
            resolvedCredentials.token.trim(),
            resolvedCredentials.eventId.trim(),
            aiDetectionEnabled.toString(),
            officialCountingEnabled.toString(),
            aiProfile.id,
            visionTuning.signature(aiProfile),
            detectionZone.left.normalized(),
            detectionZone.top.normalized(),
            detectionZone.right.normalized(),
            detectionZone.bottom.normalized(),
            countingLine.startX.normalized(),
            countingLine.startY.normalized(),
            countingLine.endX.normalized(),
            countingLine.endY.normalized(),
            countingLine.inDirectionX.normalized(),
            countingLine.inDirectionY.normalized()
        ).joinToString("|")
    }

    /**
     * Bounds shared by serverUpdateIntervalSeconds() and saveServerUpdateIntervalSeconds().
     */
    companion object {
        const val DEFAULT_SERVER_UPDATE_INTERVAL_SECONDS = 10
        const val MIN_SERVER_UPDATE_INTERVAL_SECONDS = 5
        const val MAX_SERVER_UPDATE_INTERVAL_SECONDS = 300
    }
}

/**
 * Values with magnitude under 0.0005 become "0.000", so -0.0004 does not print as "-0.000". Other
 * values are clamped to -1..1 and printed with three decimals using Locale.US, so the decimal
 * separator is '.' on every device. Examples: 0.12345 gives "0.123" and 1.7 gives "1.000".
 */
internal fun Float.normalized(): String =
    if (abs(this) < 0.0005f) "0.000" else coerceIn(-1f, 1f).let { String.format(Locale.US, "%.3f", it) }
