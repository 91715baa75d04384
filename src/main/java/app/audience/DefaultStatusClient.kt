/*
 * Posts study IDs with device context facts to the interview-status endpoint and turns the reply
 * into an Outcome. fetchStatuses builds and checks the URL, then sends a JSON body through the
 * HTTP client and maps the reply by phase and status code. parseStatus turns each per-study JSON
 * entry into an InterviewStatus through a wire string.
 */
package app.audience

import ai.dalsano.sdk.InterviewStatus
import app.bridge.Environment
import app.bridge.Failure
import app.bridge.Outcome
import app.bridge.SdkConfig
import app.bridge.StatusSuccess
import app.bridge.Success
import app.bridge.Tagged
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.URL

internal object DefaultStatusClient : Tagged {
    private val http = HttpClient()
    private val resolver = UrlBuilder()
    /**
     * The environment is fixed at Environment.DEFAULT, so only config.apiHostOverride can change
     * the target host.
     */
    private val env = Environment.DEFAULT

    override fun fetchStatuses(
        studyIds: List<String>,
        facts: ClientContextFacts,
        config: SdkConfig,
    ): Outcome {
        // The resolver picks the per-environment API host unless config.apiHostOverride is set.
        // A URL that cannot be built or parsed returns Failure before any request is sent.
        val url = resolver.endpointUrl(
            env, "api/v1/interview-statuses", config.apiHostOverride
        )?.let { runCatching { URL(it) }.getOrNull() } ?: return Failure
        // Cleartext is only allowed towards local hosts.
        if (!url.protocol.equals("https", ignoreCase = true) && url.host?.lowercase() !in TRUSTED_HOSTS) {
            return Failure
        }
        val headers = mapOf("X-Api-Key" to config.apiKey)
        // The body is the InitMessage JSON with a study_ids array added.
        val body = InitMessage(facts).toJson()
            .put("study_ids", JSONArray(studyIds))
            .toString()
        // Idle means no response came back. Any 4xx status counts as Success, 200 is parsed, and
        // every other status is Failure.
        return when (val phase = http.send(url, headers, body)) {
            is Idle -> Failure
            is HttpResponse -> when (phase.status) {
                in 400..499 -> Success

                200 -> {
                    val parsed = try {
                        // A body that is not JSON, or has no "statuses" object, throws
                        // JSONException and so yields Failure.
                        val obj = JSONObject(phase.body).getJSONObject("statuses")
                        buildMap<String, InterviewStatus> {
                            // Entries that are not objects, or that parseStatus rejects, are left
                            // out and do not fail the whole map.
                            obj.keys().forEach { k -> parseStatus(obj.optJSONObject(k))?.let { this[k] = it } }
                        }
                    } catch (_: JSONException) {
                        null
                    }
                    if (parsed != null) StatusSuccess(parsed)
                    else Failure
                }

                else -> Failure
            }
        }
    }

    private val TRUSTED_HOSTS = setOf("localhost", "127.0.0.1", "10.0.2.2")

    @JvmStatic
    fun parseStatus(obj: JSONObject?): InterviewStatus? {
        if (obj == null) return null
        val status = obj.optString("status").takeIf { it.isNotEmpty() } ?: return null
        val reason = obj.optString("reason").takeIf { it.isNotEmpty() }
        // The reason matters only for tech_rejected: status "tech_rejected" with reason "x"
        // becomes "tech_rejected:x", and any other status ignores the reason.
        val wire = if (status == "tech_rejected" && reason != null) "$status:$reason" else status
        return InterviewStatus.fromWire(wire)
    }

}
