package app.base

import ai.dalsano.sdk.FailureReason

/** The gate refused the call with [reason]. */
data class GateBlocked(val reason: FailureReason) : GateOutcome
