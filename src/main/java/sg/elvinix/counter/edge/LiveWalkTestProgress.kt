/*
 * Immutable snapshot of walk-test progress: visibility, text, and IN, OUT and overall step states.
 */
package sg.elvinix.counter.edge

data class LiveWalkTestProgress(
    val visible: Boolean,
    val title: String,
    val detail: String,
    val inState: LiveWalkTestStepState,
    val outState: LiveWalkTestStepState,
    val state: LiveWalkTestStepState,
)
