package ai.dalsano.sdk.plugin

import audience.SdkConstants

object DalsanoPlugin {
    @JvmStatic
    fun setPluginInfo(type: DalsanoPluginType, version: String) {
        // A blank version leaves both platform fields unchanged, never half-set.
        if (version.isNotBlank()) {
            SdkConstants.platformName = type.wireValue
            SdkConstants.platformVersion = version
        }
    }
}
