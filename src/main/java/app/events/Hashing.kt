/*
 * Builds a lowercase hex SHA-256 of the endpoint's external form and the API key, joined by a NUL
 * character.
 */
package app.events

import java.net.URL
import java.security.MessageDigest

internal object Hashing {

    fun fingerprint(endpoint: URL, apiKey: String): String {
        val input = endpoint.toExternalForm() + "\u0000" + apiKey
        return MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }
}
