/*
 * Sends queued reports to the reporting endpoint as one JSON body and classifies the reply. A 202
 * accepts the batch. A 408, 429 or 5xx, an Idle response or a refused transport leaves it Pending
 * for retry. Other 4xx statuses mark reports as permanently failed. The body is built by joining
 * each record's stored JSON text rather than re-serializing it.
 */
package app.events

import app.audience.HttpClient
import app.audience.HttpResponse
import app.audience.Idle
import org.json.JSONObject
import java.net.URL

internal class ReportUploader(
    private val http: HttpClient,
    private val endpoint: URL,
    private val apiKey: String,
) {

    fun upload(reports: List<EventRecord>): EventBase {
        require(reports.isNotEmpty())
        // Plain HTTP is only accepted for local development hosts.
        val httpsOrLocal = endpoint.protocol.equals("https", ignoreCase = true) ||
            LOCAL_HOSTS.contains(endpoint.host?.lowercase())
        if (!httpsOrLocal) return Pending

        val chunk = mutableListOf<EventRecord>()
        // Running body size, starting with the wrapper bytes; each record after the first adds one
        // byte for its comma.
        var bytes = PREFIX_LENGTH + SUFFIX_LENGTH
        for (report in reports.take(100)) {
            val next = bytes + (if (chunk.isEmpty()) 0 else 1) + report.byteLength
            // Example: with 500 KiB used, a 20 KiB record would pass 512 KiB, so the chunk stops
            // there even if later records are smaller.
            if (next > 512 * 1024) break
            chunk.add(report)
            bytes = next
        }

        val body = chunk.joinToString(",", "{\"reports\":[", "]}") { it.json }
        // An empty chunk means the first report alone exceeds the limit, so only that one is
        // dropped, with a null status.
        if (chunk.isEmpty()) return PermanentEvents(setOf(reports.first().eventId), status = null)
        val eventIds = chunk.map { it.eventId }.toSet()

        return when (val response = http.send(endpoint, headers = mapOf("X-Api-Key" to apiKey), body = body)) {
            is Idle -> Pending
            is HttpResponse -> {
                val status = response.status
                val responseBody = response.body
                when {
                    status == 202 -> AcceptedResult(eventIds)
                    status == 408 || status == 429 || status in 500..599 -> Pending
                    status == 400 -> {
                        val json = runCatching { JSONObject(responseBody) }.getOrNull()
                        if (json == null || json.optString("code") != "bad_request") return PermanentEvents(eventIds, status = 400)
                        val indexes = json.optJSONArray("invalid_report_indexes") ?: return PermanentEvents(eventIds, status = 400)
                        val ids = mutableSetOf<String>()
                        for (i in 0 until indexes.length()) {
                            // Non-integer entries and out-of-range indexes are ignored; indexes
                            // refer to positions in this chunk.
                            val index = indexes.opt(i) as? Int ?: continue
                            if (index in chunk.indices) ids.add(chunk[index].eventId)
                        }
                        // If no listed index matched, the whole chunk is dropped.
                        if (ids.isEmpty()) PermanentEvents(eventIds, status = 400) else PermanentEvents(ids, status = 400)
                    }
                    status in 400..499 -> PermanentEvents(eventIds, status = status)
                    else -> Pending
                }
            }
        }
    }

    private companion object {
        val PREFIX = "{\"reports\":[".toByteArray(Charsets.UTF_8)
        val SUFFIX = "]}".toByteArray(Charsets.UTF_8)
        val LOCAL_HOSTS = setOf("localhost", "127.0.0.1", "10.0.2.2")
        val PREFIX_LENGTH = PREFIX.size
        val SUFFIX_LENGTH = SUFFIX.size
    }
}
