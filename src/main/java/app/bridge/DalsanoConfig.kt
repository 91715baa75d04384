/*
 * Immutable launch settings that DalsanoIntentFactory turns into DalsanoActivity extras; params is
 * passed through a static field instead.
 */
package app.bridge

data class DalsanoConfig(
    val publicId: String,
    val env: Environment,
    val params: Map<String, Any?>,
    val installId: String,
    val sourceUserId: String?,
    val sourceId: String?,
    val renderedUrl: String?,
    val renderedKeys: List<String>
)
