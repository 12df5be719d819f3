/*
 * Holds performance hint text with an optional action. It is actionable whenever the action is
 * anything but NONE.
 */
package sg.elvinix.counter.edge

data class RuntimePerformanceGuidance(
    val level: String,
    val title: String,
    val message: String,
    val action: RuntimePerformanceAction = RuntimePerformanceAction.NONE,
) {
    val actionable: Boolean get() = action != RuntimePerformanceAction.NONE
}
