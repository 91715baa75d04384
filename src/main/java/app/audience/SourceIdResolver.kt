/*
 * Posts the client context to an audience endpoint with the API key and maps the reply to a Mode.
 * A non-empty audience_source_id on 200 yields HandshakeAccepted, 401 yields Closed and 403 yields
 * Opened. A refused transport, an Idle response or any other status yields Pending.
 */
package app.audience

import org.json.JSONException
import org.json.JSONObject
import java.net.URL

internal class SourceIdResolver(private val http: HttpClient) {

    fun resolveSourceId(endpoint: URL, apiKey: String, clientContext: JSONObject): Mode {
        // Plain HTTP is only accepted for local development hosts.
        val httpsOrLocal = endpoint.protocol.equals("https", ignoreCase = true) ||
            LOCAL_HOSTS.contains(endpoint.host?.lowercase())
        // A non-local http URL returns Pending without sending anything.
        if (!httpsOrLocal) return Pending

        val response = http.send(
            url = endpoint,
            headers = mapOf("X-Api-Key" to apiKey),
            body = clientContext.toString(),
        )
        return when (response) {
            is Idle -> Pending
            is HttpResponse -> {
                val status = response.status
                val body = response.body
                when (status) {
                    200 -> {
                        val sourceId = try {
                            JSONObject(body).get("audience_source_id").let {
                                // A missing key throws and a non-string or empty value maps to
                                // null, so a 200 with a bad body still ends as Pending.
                                if (it is String && it.isNotEmpty()) it else null
                            }
                        } catch (_: JSONException) { null }
                        if (sourceId != null) HandshakeAccepted(sourceId) else Pending
                    }
                    401 -> Closed
                    403 -> Opened
                    else -> Pending
                }
            }
        }
    }

    private companion object {
        val LOCAL_HOSTS = setOf("localhost", "127.0.0.1", "10.0.2.2")
    }
}
