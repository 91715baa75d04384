package ai.dalsano.sdk.plugin

/**
 * wireValue is the string setPluginInfo writes into SdkConstants.platformName.
 */
enum class DalsanoPluginType(internal val wireValue: String) {
    FLUTTER("flutter")
}
