/*
 * Turns a RuntimeStatus into a LiveWalkTestProgress through a fixed order of checks. It is hidden
 * when the service or preview counting is off, blocked when the guidance says Blocked, and locked
 * until the empty scene is validated; only then are per-step IN/OUT states derived. Title and
 * detail come from WalkTestGuidancePolicy except in the blocked, locked and passed cases. Every
 * result goes through progress, which caps the detail length.
 */
package sg.elvinix.counter.edge

object LiveWalkTestProgressPolicy {
    private const val MAX_DETAIL_LENGTH = 100

    fun evaluate(status: RuntimeStatus): LiveWalkTestProgress {
        val guidance = WalkTestGuidancePolicy.evaluate(status)
        // Checked first, so a stopped service hides progress even when guidance is Blocked;
        // guidance text is still carried along.
        if (!status.serviceRunning || !status.previewCountingEnabled) {
            return progress(
                visible = false,
                title = guidance.title,
                detail = guidance.message,
                inState = LiveWalkTestStepState.Waiting,
                outState = LiveWalkTestStepState.Waiting,
                state = LiveWalkTestStepState.Waiting,
            )
        }

        if (guidance.state == WalkTestGuidanceState.Blocked) {
            return progress(
                visible = true,
                title = "Walk test blocked",
                detail = guidance.message,
                inState = LiveWalkTestStepState.Blocked,
                outState = LiveWalkTestStepState.Blocked,
                state = LiveWalkTestStepState.Blocked,
            )
        }

        // Empty-scene validation gates the steps: no step becomes Active until it passes.
        if (!status.emptySceneValidated) {
            return progress(
                visible = true,
                title = "Walk test locked",
                detail = "Run Empty Gate QA before walking IN/OUT.",
                inState = LiveWalkTestStepState.Waiting,
                outState = LiveWalkTestStepState.Waiting,
                state = LiveWalkTestStepState.Waiting,
            )
        }

        val inState = if (status.previewTrialInObserved) {
            LiveWalkTestStepState.Done
        } else {
            LiveWalkTestStepState.Active
        }
        // OUT follows IN: IN observed but not OUT gives Done/Active, and neither observed gives
        // Active/Waiting.
        val outState = when {
            status.previewTrialOutObserved -> LiveWalkTestStepState.Done
            status.previewTrialInObserved -> LiveWalkTestStepState.Active
            else -> LiveWalkTestStepState.Waiting
        }
        // A validated trial sets all three states to Done, whatever the observed flags say.
        return if (status.previewTrialValidated) {
            progress(
                visible = true,
                title = "Walk test passed",
                detail = "IN and OUT counted. Run Final QA.",
                inState = LiveWalkTestStepState.Done,
                outState = LiveWalkTestStepState.Done,
                state = LiveWalkTestStepState.Done,
            )
        } else {
            // Overall state stays Active until previewTrialValidated, even when both IN and OUT
            // are observed.
            progress(
                visible = true,
                title = guidance.title,
                detail = guidance.message,
                inState = inState,
                outState = outState,
                state = LiveWalkTestStepState.Active,
            )
        }
    }

    private fun progress(
        visible: Boolean,
        title: String,
        detail: String,
        inState: LiveWalkTestStepState,
        outState: LiveWalkTestStepState,
        state: LiveWalkTestStepState,
    ): LiveWalkTestProgress {
        // Only detail is shortened: a 140-character message keeps its first 100 characters, while
        // the title is never shortened.
        return LiveWalkTestProgress(
            visible = visible,
            title = title,
            detail = detail.take(MAX_DETAIL_LENGTH),
            inState = inState,
            outState = outState,
            state = state,
        )
    }
}
