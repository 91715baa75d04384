package app.base

/**
 * One shared instance that holds no fields of its own, so callers can reuse it.
 */
object DefaultHandler : GateOutcome
