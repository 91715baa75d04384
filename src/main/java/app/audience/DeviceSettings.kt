package app.audience

/**
 * Appearance, locale tags and an optional text-size scale taken from the device.
 */
internal data class DeviceSettings(
    val appearance: Appearance,
    val locales: List<String>,
    val textSizeScale: Double? = null,
)
