/*
 * Turns a RuntimeStatus snapshot and the age of the latest overlay into four labelled checks,
 * always in the order camera, AI, IDs, counts. Each check walks its conditions top to bottom and
 * returns at the first match, so an earlier condition always takes priority over a later one. The
 * checks are independent: none reads another's result, and only the camera check uses the overlay
 * age. Every row is built through the check helper, which forwards its arguments to
 * LiveOperatorCheck.
 */
package sg.elvinix.counter.edge

/**
 * Short live-preview proof: camera -> AI -> track ID -> count path.
 */
object LiveOperatorProofPolicy {
    /**
     * Overlay age above this many milliseconds marks the camera as stale; exactly 2,500 still
     * passes because the test below is strictly greater.
     */
    private const val STALE_OVERLAY_MS = 2_500L

    fun evaluate(
        status: RuntimeStatus,
        overlayAgeMs: Long
    ): LiveOperatorProof {
        return LiveOperatorProof(
            checks = listOf(
                cameraCheck(status, overlayAgeMs),
                aiCheck(status),
                trackCheck(status),
                countCheck(status)
            )
        )
    }

    private fun cameraCheck(
        status: RuntimeStatus,
        overlayAgeMs: Long
    ): LiveOperatorCheck {
        // A stopped service or unbound camera is only Wait, since the operator has not started
        // preview yet.
        if (!status.serviceRunning || !status.cameraBound) {
            return check("Camera", "OFF", "Start Preview", LiveOperatorCheckState.Wait)
        }
        // A running, bound camera with no overlay age (Long.MAX_VALUE) or an age past the limit is
        // Blocked, which is stronger than the unbound case above.
        if (overlayAgeMs == Long.MAX_VALUE || overlayAgeMs > STALE_OVERLAY_MS) {
            return check("Camera", "STALE", "Restart preview if frozen", LiveOperatorCheckState.Blocked)
        }
        // Reaching here means the age is at most 2,500 ms, so an age of 1,200 is shown as
        // "1200ms".
        return check("Camera", "${overlayAgeMs.coerceAtMost(9_999L)}ms", "Live feed fresh", LiveOperatorCheckState.Good)
    }

    private fun aiCheck(status: RuntimeStatus): LiveOperatorCheck {
        // Disabled detection is tested before a detector error, so its message wins when both
        // hold; either one is Blocked.
        if (!status.aiDetectionEnabled) {
            return check("AI", "OFF", "Enable AI detection", LiveOperatorCheckState.Blocked)
        }
        if (status.detectorError.isNotBlank()) {
            return check("AI", "ERROR", "Restart AI engine", LiveOperatorCheckState.Blocked)
        }
        // With detection running, zero recent boxes is only Wait, because no person may be in
        // view; three detections show as "3 boxes".
        return if (status.recentDetectionCount > 0) {
            check("AI", "${status.recentDetectionCount} boxes", "People visible to AI", LiveOperatorCheckState.Good)
        } else {
            check("AI", "NO PERSON", "Walk inside cyan zone", LiveOperatorCheckState.Wait)
        }
    }

    private fun trackCheck(status: RuntimeStatus): LiveOperatorCheck {
        // A "choppy" health string overrides any track counts; the comparison is exact and
        // case-sensitive.
        if (status.trackingHealthStatus == "choppy") {
            return check("IDs", "CHOPPY", "Improve light or lower FPS load", LiveOperatorCheckState.Blocked)
        }
        if (status.stableTracks > 0) {
            // The denominator is raised to at least the stable count so the ratio never reads
            // above one: 3 stable with 2 active shows "3/3 stable".
            val active = status.activeTracks.coerceAtLeast(status.stableTracks)
            return check("IDs", "${status.stableTracks}/$active stable", "ID should stay on same person", LiveOperatorCheckState.Good)
        }
        // Tracks exist but none is stable yet, so the operator is told to wait before crossing.
        if (status.activeTracks > 0) {
            return check("IDs", "WARMUP", "Wait before crossing line", LiveOperatorCheckState.Wait)
        }
        // Boxes with no tracks at all is a Check, unlike an empty scene, which falls through to
        // the final Wait.
        if (status.recentDetectionCount > 0) {
            return check("IDs", "NONE", "Use Sensitive AI or improve angle", LiveOperatorCheckState.Check)
        }
        return check("IDs", "WAIT", "Needs a person in view", LiveOperatorCheckState.Wait)
    }

    private fun countCheck(status: RuntimeStatus): LiveOperatorCheck {
        // Counting off in both preview and official modes is only Wait; with either one on, the QA
        // steps below must pass in order, empty scene first and then the walk test.
        if (!status.previewCountingEnabled && !status.officialCountingEnabled) {
            return check("Counts", "PREVIEW OFF", "Use Start Preview", LiveOperatorCheckState.Wait)
        }
        if (!status.emptySceneValidated) {
            return check("Counts", "QA NEEDED", "Run Empty Gate QA", LiveOperatorCheckState.Check)
        }
        if (!status.previewTrialValidated) {
            // Lists the directions seen so far: only IN gives "IN", both give "IN/OUT", and none
            // falls back to "WALK TEST"; all stay Check until the trial is validated.
            val observed = buildList {
                if (status.previewTrialInObserved) add("IN")
                if (status.previewTrialOutObserved) add("OUT")
            }.joinToString("/")
            return check(
                "Counts",
                observed.ifBlank { "WALK TEST" },
                "Cross yellow line both ways",
                LiveOperatorCheckState.Check
            )
        }
        return check("Counts", "READY", "Preview walk test passed", LiveOperatorCheckState.Good)
    }

    /**
     * Forwards its arguments unchanged so each return site stays one short call.
     */
    private fun check(
        label: String,
        value: String,
        detail: String,
        state: LiveOperatorCheckState
    ): LiveOperatorCheck = LiveOperatorCheck(
        label = label,
        value = value,
        detail = detail,
        state = state
    )
}
