package ai.dalsano.sdk

enum class FailureReason {
    /** The host called the SDK wrongly or its api key was refused. */
    IntegrationError,

    /** The backend or the study page could not be reached. */
    NetworkIssue,

    Unexpected,
}
