package app.events

/**
 * Represents a network connectivity snapshot.
 */
data class NetworkSnapshot(
    val network: ReportNetwork,
    val connected: Boolean
)
