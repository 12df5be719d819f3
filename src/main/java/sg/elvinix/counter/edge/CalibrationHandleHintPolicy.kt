/*
 * Maps each calibration handle target to a fixed instructional hint. The when expression has no
 * else branch, so it must cover every enum value, and adding a target forces a new branch here.
 * Only None reads the unsaved-changes flag, and it is the one branch that returns an inactive
 * hint.
 */
package sg.elvinix.counter.edge

object CalibrationHandleHintPolicy {
    /**
     * Pure and stateless, so the same target and flag always give equal hints, because data class
     * equality compares all three fields.
     */
    fun evaluate(
        target: CalibrationHandleTarget,
        hasUnsavedChanges: Boolean,
    ): CalibrationHandleHint = when (target) {
        CalibrationHandleTarget.Start -> hint(
            title = "Move line start",
            detail = "Place orange at one side of the doorway.",
            active = true,
        )
        CalibrationHandleTarget.End -> hint(
            title = "Move line end",
            detail = "Place blue at the opposite side of the doorway.",
            active = true,
        )
        CalibrationHandleTarget.Direction -> hint(
            title = "Set IN direction",
            detail = "Point green arrow toward people entering.",
            active = true,
        )
        CalibrationHandleTarget.Line -> hint(
            title = "Move count line",
            detail = "Keep yellow line across the walking path, away from fixed objects.",
            active = true,
        )
        CalibrationHandleTarget.ZoneCorner -> hint(
            title = "Resize doorway zone",
            detail = "Keep cyan box around the doorway and exclude posters, screens, reflections.",
            active = true,
        )
        CalibrationHandleTarget.ZoneMove -> hint(
            title = "Move doorway zone",
            detail = "Slide cyan box so only the counting area is inside.",
            active = true,
        )
        CalibrationHandleTarget.None -> hint(
            title = "Drag setup handles",
            detail = if (hasUnsavedChanges) {
                "Save calibration before QA."
            } else {
                "Orange/blue line across doorway, green arrow toward IN, cyan box around doorway."
            },
            active = false,
        )
    }

    /**
     * Wraps the constructor so every branch passes named arguments the same way; it adds no logic.
     */
    private fun hint(
        title: String,
        detail: String,
        active: Boolean,
    ): CalibrationHandleHint = CalibrationHandleHint(
        title = title,
        detail = detail,
        active = active,
    )
}
