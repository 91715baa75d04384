package app.audience

/** Whether the page made the participant eligible for review on completion. */
enum class ReviewGate { Eligible, NotEligible }
