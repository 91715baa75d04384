// Stand-in for the Dalsano backend, which can't be had here: a small HTTP server on 127.0.0.1
// (JDK com.sun.net.httpserver) for the tests and the example. Not the real backend. Every answer
// is computed from the request and the server's data: its api keys with their audience source
// ids, and the interview statuses per user and study.
package stub.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * [data] has the form
 * `{"keys": {"<api key>": {"audience_source_id": "<id>"}}, "statuses": {"<source_user_id>": {"<study id>": {"status": "...", "reason": "..."}}}}`;
 * a key without `audience_source_id` is known but has no audience.
 */
class BackendStandIn(private val data: JSONObject, port: Int = 0) {
    /** One request as it arrived. */
    class Received(val path: String, val apiKey: String?, val body: String)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** Every request received, in order. */
    val received: MutableList<Received> = CopyOnWriteArrayList()

    /** The reports stored, in order. */
    val reports: MutableList<JSONObject> = CopyOnWriteArrayList()

    /** While true every path answers 503, as a backend down for maintenance. */
    @Volatile
    var unavailable = false

    /** host:port, the value for the `ai.dalsano.sdk.apiHost` setting. */
    val hostAndPort: String get() = "127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/v1/handshake") { exchange -> serve(exchange, ::handshake) }
        server.createContext("/api/v1/interview-statuses") { exchange -> serve(exchange, ::statuses) }
        server.createContext("/api/v1/reports") { exchange -> serve(exchange, ::reports) }
    }

    fun start(): BackendStandIn = apply { server.start() }

    fun stop() = server.stop(0)

    private class Answer(val status: Int, val body: JSONObject = JSONObject())

    private fun serve(exchange: HttpExchange, handler: (key: JSONObject?, body: JSONObject) -> Answer) {
        try {
            val apiKey = exchange.requestHeaders.getFirst("X-Api-Key")
            val text = exchange.requestBody.bufferedReader(Charsets.UTF_8).use { it.readText() }
            received += Received(exchange.requestURI.path, apiKey, text)
            val key = apiKey?.let { data.optJSONObject("keys")?.optJSONObject(it) }
            val body = runCatching { JSONObject(text) }.getOrNull()
            val answer = when {
                unavailable -> Answer(503, JSONObject().put("code", "unavailable"))
                exchange.requestMethod != "POST" -> Answer(405)
                key == null -> Answer(401, JSONObject().put("code", "unauthorized"))
                body == null -> Answer(400, JSONObject().put("code", "bad_request"))
                else -> handler(key, body)
            }
            val bytes = answer.body.toString().toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(answer.status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        } finally {
            exchange.close()
        }
    }

    private fun handshake(key: JSONObject?, body: JSONObject): Answer {
        if (body.optString("install_id").isEmpty()) return Answer(400, JSONObject().put("code", "bad_request"))
        val sourceId = key?.optString("audience_source_id").orEmpty()
        if (sourceId.isEmpty()) return Answer(403, JSONObject().put("code", "no_audience"))
        return Answer(200, JSONObject().put("audience_source_id", sourceId))
    }

    private fun statuses(key: JSONObject?, body: JSONObject): Answer {
        val user = body.optString("source_user_id")
        val studyIds = body.optJSONArray("study_ids")
        if (user.isEmpty() || studyIds == null) return Answer(400, JSONObject().put("code", "bad_request"))
        val known = data.optJSONObject("statuses")?.optJSONObject(user) ?: JSONObject()
        val statuses = JSONObject()
        for (i in 0 until studyIds.length()) {
            val id = studyIds.optString(i)
            known.optJSONObject(id)?.let { statuses.put(id, it) }
        }
        return Answer(200, JSONObject().put("statuses", statuses))
    }

    /** All reports are stored, or, when any lacks a required field, none and their indexes are named. */
    private fun reports(key: JSONObject?, body: JSONObject): Answer {
        val batch = body.optJSONArray("reports") ?: return Answer(400, JSONObject().put("code", "bad_request"))
        val invalid = JSONArray()
        for (i in 0 until batch.length()) {
            val report = batch.optJSONObject(i)
            val valid = report != null &&
                REQUIRED_STRINGS.all { report.opt(it) is String } &&
                report.opt("sequence_number") is Number
            if (!valid) invalid.put(i)
        }
        if (invalid.length() > 0) {
            return Answer(400, JSONObject().put("code", "bad_request").put("invalid_report_indexes", invalid))
        }
        for (i in 0 until batch.length()) reports += batch.getJSONObject(i)
        return Answer(202, JSONObject().put("accepted", batch.length()))
    }

    companion object {
        private val REQUIRED_STRINGS = listOf("event_id", "event_name", "event_ts", "network", "config_id")

        /** `main <port> <data file>`: serves until the process is stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            require(args.size == 2) { "usage: BackendStandIn <port> <data.json>" }
            val server = BackendStandIn(JSONObject(File(args[1]).readText()), args[0].toInt()).start()
            println("backend stand-in listening on ${server.hostAndPort}")
        }
    }
}
