package app.audience

/**
 * Data class describing facts about the host app, the device and the bridge plugin.
 *
 * Fields the platform cannot provide are null.
 */
data class ClientContextFacts(
    // Identity
    val installId: String,
    val sourceUserId: String?,
    val sourceId: String?,

    // Host
    val hostApp: HostAppInfo,
    val osVersionName: String?,
    val osVersionCode: Int?,
    val webViewVersion: String?,
    val manufacturer: String?,
    val model: String?,

    // Capabilities
    val formFactor: String?,
    val appearance: String?,
    val locales: List<String>,
    val textSizeScale: Double?,
    val camera: Boolean?,
    val microphone: Boolean?,

    // Plugin
    val pluginType: String?,
    val pluginVersion: String?,
)

typealias DeviceFacts = ClientContextFacts
