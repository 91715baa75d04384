/*
 * Groups the reporting endpoint settings; by default reporting is enabled with an empty config id.
 */
package app.events

import java.net.URL

internal data class ReportingConfig(
    val endpoint: URL,
    val apiKey: String,
    val installId: String,
    val configId: String = "",
    val enabled: Boolean = true,
)
