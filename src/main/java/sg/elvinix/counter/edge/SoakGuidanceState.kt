package sg.elvinix.counter.edge

/**
 * States of a soak; each SoakGuidance carries exactly one of them.
 */
enum class SoakGuidanceState {
    Complete,
    Progress,
    Wait,
    Blocked,
}
