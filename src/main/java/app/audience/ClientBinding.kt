package app.audience

import app.bridge.Binding
import app.bridge.Environment

/**
 * Holds the components used by the bridge.
 *
 * ```kotlin
 * val binding = ClientBinding()
 * ```
 *
 * @param client HTTP client. Defaults to [HttpClient].
 * @param resolver URL resolver. Defaults to [UrlBuilder].
 * @param env Environment. Defaults to [Environment.Default].
 */
class ClientBinding(
    val client: HttpClient = HttpClient(),
    val resolver: UrlResolver = UrlBuilder(),
    val env: Environment = Environment.Default,
) : Binding
