package ai.dalsano.sdk

/** The answer of [Dalsano.fetchInterviewStatuses]. */
sealed class FetchResult {
    /** One status for each asked study id, in the caller's order. */
    data class Statuses(val statuses: Map<String, InterviewStatus>) : FetchResult()

    data class Failed(val reason: FailureReason) : FetchResult()
}
