package app.bridge

import app.audience.DeviceFacts
import app.audience.HandshakeAccepted
import app.audience.HttpClient
import app.audience.InitMessage
import app.audience.Opened
import app.audience.Closed
import app.audience.SourceIdResolver
import app.audience.UrlBuilder
import java.net.URL

/** Sends the handshake and turns the backend's answer into a [PageState] verdict. */
fun interface HandshakeSeam {
    fun handshake(apiKey: String, facts: DeviceFacts, hostOverride: String?): PageState

    companion object {
        /**
         * Posts the init message to the handshake path: an accepted key gives [ValidatedAudience]
         * with its source id, a key known without an audience (403) gives it without one, a
         * refused key (401) gives [Idle], and anything else gives [Loaded], so it is tried again.
         */
        val default: HandshakeSeam = HandshakeSeam { apiKey, facts, hostOverride ->
            val url = runCatching {
                URL(UrlBuilder().endpointUrl(Environment.current, "api/v1/handshake", hostOverride))
            }.getOrNull()
            if (url == null) {
                Loaded
            } else {
                when (val mode = SourceIdResolver(HttpClient()).resolveSourceId(url, apiKey, InitMessage(facts).toJson())) {
                    is HandshakeAccepted -> ValidatedAudience(mode.sourceId)
                    Opened -> ValidatedAudience(null)
                    Closed -> Idle
                    else -> Loaded
                }
            }
        }
    }
}
