package app.audience

/** The wrapper plugin that runs the SDK, set through DalsanoPlugin.setPluginInfo. */
internal object SdkConstants {
    @Volatile
    var PLUGIN_TYPE: String? = null

    @Volatile
    var PLUGIN_VERSION: String? = null
}
