package app.audience

/** Why present() refused to launch, checked in this order. */
enum class PreLaunchCause {
    MissingStudyId,
    UserNotIdentified,
    SourceIdUnresolved,
    UnresolvableToken,
    InvalidTemplate;

    fun describe(): String = when (this) {
        MissingStudyId -> "the study id is blank"
        UserNotIdentified -> "call identify() before present()"
        SourceIdUnresolved -> "the handshake gave no audience source id"
        UnresolvableToken -> "the study URL could not be rendered"
        InvalidTemplate -> "the study URL is not an https study route"
    }
}

data class PreLaunchFailure(val cause: PreLaunchCause)

data class PreLaunchPass(val page: RenderedPage)
