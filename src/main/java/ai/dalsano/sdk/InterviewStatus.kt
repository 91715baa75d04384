package ai.dalsano.sdk

/** Informational status of one study for the identified user. */
sealed class InterviewStatus {
    data object NotStarted : InterviewStatus()

    data object InProgress : InterviewStatus()

    data object Completed : InterviewStatus()

    /** The interview was rejected for a technical [reason], when the backend gave one. */
    data class TechRejected(val reason: String?) : InterviewStatus()

    /** The backend reported no status for the study. */
    data object UnknownStudy : InterviewStatus()

    companion object {
        /** Reads a wire status such as "completed" or "tech_rejected:<reason>"; null when unknown. */
        @JvmStatic
        fun fromWire(wire: String): InterviewStatus? = when (wire.substringBefore(':')) {
            "not_started" -> NotStarted
            "in_progress" -> InProgress
            "completed" -> Completed
            "tech_rejected" -> TechRejected(if (':' in wire) wire.substringAfter(':') else null)
            else -> null
        }
    }
}
