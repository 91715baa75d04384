package ai.dalsano.sdk

enum class TechRejectedReason {
    /** Another present() run is still open. */
    AlreadyPresenting,
}
