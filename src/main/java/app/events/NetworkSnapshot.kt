package app.events

/**
 * Represents a network connectivity snapshot.
 */
data class NetworkSnapshot(
    val network: Network2,
    val connected: Boolean
)
