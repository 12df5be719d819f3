/*
 * Lists the actions a performance hint can offer. NONE means no action.
 */
package sg.elvinix.counter.edge

enum class RuntimePerformanceAction {
    NONE,
    START_PREVIEW,
    STOP_PREVIEW,
    APPLY_FAST_AI,
    APPLY_SENSITIVE_AI,
    APPLY_STRICT_AI,
}
