/*
 * Four guidance categories: preview, armed, waiting on time, or blocked by a step.
 */
package sg.elvinix.counter.edge

enum class OfficialModeGuidanceState { Preview, Armed, Waiting, Blocked }
