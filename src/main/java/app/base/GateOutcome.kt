package app.base

/** What the readiness gate decided: [DefaultHandler] lets the call through. */
sealed interface GateOutcome
