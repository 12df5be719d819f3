/*
 * These are the outcome categories assigned by TrackGateDiagnosticPolicy.evaluate, and each of the
 * four is returned somewhere.
 */
package sg.elvinix.counter.edge

enum class TrackGateDiagnosticState {
    Candidate,
    Waiting,
    Blocked,
    Projected,
}
