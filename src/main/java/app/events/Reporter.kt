/*
 * Builds a session report by adding an event id, a name, an ISO-8601 timestamp, the next sequence
 * number, the lowercased network name and the config id to the session message, then appends it to
 * the queue. Any failure along the way, including in the queue, is caught and logged as a storage
 * failure rather than thrown.
 */
package app.events

import org.json.JSONObject
import java.time.Instant
import java.util.UUID

internal class Reporter(
    private val sequenceStore: SequenceStore,
    private val queue: ReportQueue,
    private val networkProvider: CurrentNetworkFunction,
    private val configIdProvider: () -> String?,
    private val logSink: ReportLogger,
    private val sessionMessage: () -> JSONObject,
    private val clock: Clock = WallClock,
    private val eventIdProvider: () -> String = { UUID.randomUUID().toString() },
) {
    /** Queues the session message as a report with the fields [EventParser] requires. */
    fun reportSession() {
        val queued = runCatching {
            val report = sessionMessage()
                .put("event_id", eventIdProvider())
                .put("event_name", "session")
                .put("event_ts", Instant.ofEpochMilli(clock.nowMillis()).toString())
                .put("sequence_number", sequenceStore.next())
                .put("network", networkProvider().name.lowercase())
                .put("config_id", configIdProvider() ?: "")
            queue.add(report)
        }
        if (queued.isFailure) logSink.logStorageFailure()
    }
}
