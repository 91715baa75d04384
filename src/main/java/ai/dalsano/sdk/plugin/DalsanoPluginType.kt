package ai.dalsano.sdk.plugin

/**
 * wireValue is the string setPluginInfo writes into SdkConstants.PLUGIN_TYPE.
 */
enum class DalsanoPluginType(internal val wireValue: String) {
    FLUTTER("flutter")
}
