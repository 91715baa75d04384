/*
 * Checks that plugin info set before init reaches the handshake body as a `plugin` object, and
 * that a blank version given later leaves the earlier value in place. reset also nulls the two
 * SdkConstants fields, so later tests start without a plugin.
 */
package ai.dalsano.sdk

import ai.dalsano.sdk.plugin.DalsanoPlugin
import ai.dalsano.sdk.plugin.DalsanoPluginType
import app.audience.SdkConstants
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PluginInfoTest {
    private val backend = startBackend()

    @After
    fun reset() {
        Dalsano.resetForTesting()
        SdkConstants.PLUGIN_TYPE = null
        SdkConstants.PLUGIN_VERSION = null
        backend.stop()
    }

    @Test
    fun thePluginAppearsInTheHandshakeFactsAndABlankVersionChangesNothing() {
        DalsanoPlugin.setPluginInfo(DalsanoPluginType.FLUTTER, "3.2.1")
        // A version that is only a space is ignored, so the handshake still carries 3.2.1.
        DalsanoPlugin.setPluginInfo(DalsanoPluginType.FLUTTER, " ")

        Dalsano.init(RuntimeEnvironment.getApplication(), "demo-key")
        Dalsano.awaitHandshakeForTesting()

        val sent = JSONObject(backend.received.first { it.path == "/api/v1/handshake" }.body)
        val plugin = sent.getJSONObject("plugin")
        // The FLUTTER constant is sent as the lowercase string flutter.
        assertEquals("flutter", plugin.getString("type"))
        assertEquals("3.2.1", plugin.getString("version"))
    }
}
