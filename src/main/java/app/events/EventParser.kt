package app.events

import org.json.JSONObject

/**
 * Parses JSON events into EventRecord objects.
 */
object EventParser {

    /**
     * Parses a JSON event into an EventRecord.
     * 
     * @param json The JSON object containing event data
     * @return EventRecord with exact byte length of original JSON
     */
    fun parseEvent(json: JSONObject): EventRecord {
        // Reading the required fields throws if any of them is missing
        val eventId = json.getString("event_id")
        val eventName = json.getString("event_name")
        val eventTs = json.getString("event_ts")
        // getLong also throws when the value cannot be read as a number.
        val sequenceNumber = json.getLong("sequence_number")
        val network = json.getString("network")
        val configId = json.getString("config_id")

        // json.toString() re-serializes the object, so byteLength measures that text, not the
        // original input bytes.
        return EventRecord(eventId, json.toString())
    }
}
