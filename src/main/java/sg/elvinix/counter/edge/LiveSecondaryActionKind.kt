/*
 * Lists the three secondary actions that LiveSecondaryActionPolicy can choose between.
 */
package sg.elvinix.counter.edge

enum class LiveSecondaryActionKind {
    ApplyFastAi,
    ApplyStrictAi,
    ToggleCalibration,
}
