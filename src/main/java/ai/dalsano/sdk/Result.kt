package ai.dalsano.sdk

/** The one result of a [Dalsano.present] run. */
sealed class Result {
    /** The interview was completed; [reviewEligible] tells whether the page opened its review gate. */
    data class Completed(val reviewEligible: Boolean) : Result()

    /** The participant left the interview. */
    data object Cancelled : Result()

    data class Failed(val reason: FailureReason) : Result()

    /** The run was refused for a technical reason before it started. */
    data class TechRejected(val reason: TechRejectedReason) : Result()
}
