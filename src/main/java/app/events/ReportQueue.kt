/*
 * Keeps pending event reports in a JSON file behind an in-memory cache. Reads go through load,
 * which parses the file once and then serves copies of the cache. Writes go through save, which
 * rewrites the whole file and replaces the cache.
 */
package app.events

import android.content.Context
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class ReportQueue(context: Context, scope: String, private val logSink: ReportLogger) {

    private companion object {
        /**
         * The lock lives in the companion, so queues for different scopes also serialize against
         * each other.
         */
        val LOCK = Any()
    }

    private val storage = ReportQueueStore(context, scope)
    private var cache: List<EventRecord>? = null

    /**
     * Only peeks at the front of the queue; entries leave only through removeReports.
     */
    fun takeBatch(count: Int): List<EventRecord> = synchronized(LOCK) {
        require(count >= 0)
        load().take(count)
    }

    /** Appends [report] after the queued ones; a report without the required fields throws. */
    fun add(report: JSONObject) {
        synchronized(LOCK) {
            save(load() + EventParser.parseEvent(report))
        }
    }

    fun removeReports(eventIds: Set<String>) {
        synchronized(LOCK) {
            if (eventIds.isEmpty()) return
            val existing = load()
            val kept = existing.filterNot { eventIds.contains(it.eventId) }
            if (kept.size != existing.size) save(kept)
        }
    }

    private fun load(): MutableList<EventRecord> {
        // Returns a copy, so changes made by callers never reach the cache.
        cache?.let { return it.toMutableList() }
        val text = storage.readQueue() ?: run {
            cache = emptyList()
            return mutableListOf()
        }
        val array = try {
            JSONObject(text).getJSONArray("reports")
        } catch (_: JSONException) {
            // An unparsable file is copied aside on a best-effort basis, then replaced by an empty
            // queue.
            runCatching { storage.writeFile(storage.corruptFile, text) }
            save(emptyList())
            logSink.logRecovered()
            return mutableListOf()
        }
        val parsed = mutableListOf<EventRecord>()
        for (i in 0 until array.length()) {
            // Entries that fail to parse are skipped, so one bad record does not lose the rest.
            runCatching { EventParser.parseEvent(array.getJSONObject(i)) }.getOrNull()?.let { parsed.add(it) }
        }
        cache = parsed
        return parsed.toMutableList()
    }

    private fun save(reports: List<EventRecord>) {
        val array = JSONArray().apply { reports.forEach { put(JSONObject(it.json)) } }
        val json = JSONObject().put("reports", array).toString()
        storage.writeFile(storage.queueFile, json)
        cache = reports.toList()
    }
}
