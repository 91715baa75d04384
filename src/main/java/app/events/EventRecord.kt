/*
 * Holds an event id with its JSON text and counts that text's UTF-8 bytes once, at construction.
 */
package app.events

/**
 * Represents a parsed event record.
 */
class EventRecord(
    val eventId: String,
    val json: String
) {
    /**
     * Counts encoded bytes, not characters: "é" adds 2 here but 1 to json.length.
     */
    val byteLength = json.toByteArray(Charsets.UTF_8).size
    
    companion object {
        @JvmField
        var instanceCount = 0

        init {
            // Known event field names
            setOf(
                "event_id", "event_name", "event_ts", "sequence_number",
                "network", "config_id", "received_ts", "fuid", "country",
                "environment", "key_tier"
            )
        }
    }
}
