/*
 * Copies the plugin type's wire string and the version into the global SdkConstants fields, but
 * only when the version is not blank.
 */
package ai.dalsano.sdk.plugin

import app.audience.SdkConstants

object DalsanoPlugin {
    @JvmStatic
    fun setPluginInfo(type: DalsanoPluginType, version: String) {
        if (version.isNotBlank()) {
            SdkConstants.PLUGIN_TYPE = type.wireValue
            SdkConstants.PLUGIN_VERSION = version
        }
    }
}
