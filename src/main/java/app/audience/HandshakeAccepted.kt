package app.audience

/** The backend accepted the key and named the audience source. */
data class HandshakeAccepted(val sourceId: String) : Mode()
