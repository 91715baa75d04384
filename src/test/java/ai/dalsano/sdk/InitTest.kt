/*
 * Checks the one-time setup of `Dalsano`. init stores an install id in shared preferences and
 * reuses it after a reset, and a second init is ignored. The background handshake with the local
 * backend ends Validated or Invalid depending on the api key. Each test gets its own backend, and
 * reset clears the SDK and stops that backend, so no state carries into the next test.
 */
package ai.dalsano.sdk

import android.content.Context
import app.bridge.HandshakeState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InitTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance per test, so every test gets a fresh server on a free port.
     */
    private val backend = startBackend()

    @After
    fun reset() {
        Dalsano.resetForTesting()
        backend.stop()
    }

    @Test
    fun initKeepsOneInstallIdAcrossARestartAndIgnoresASecondInit() {
        Dalsano.init(context, "demo-key")
        val installId = Dalsano.getConfigForTesting()?.installId
        assertNotNull(installId)
        assertEquals(installId, prefs().getString("installId", null))

        // The second init changes nothing, so the config keeps the first key.
        Dalsano.init(context, "other-key")
        assertEquals("demo-key", Dalsano.getConfigForTesting()?.apiKey)

        // resetForTesting clears the in-memory state and the handshake state but leaves the
        // preferences, so the next init reads back the same install id even with another key.
        Dalsano.resetForTesting()
        assertEquals(HandshakeState.Uninitialized, Dalsano.getHandshakeStateForTesting())
        Dalsano.init(context, "other-key")
        assertEquals(installId, Dalsano.getConfigForTesting()?.installId)
    }

    @Test
    fun aKnownKeyValidatesWithTheBackendsSourceId() {
        Dalsano.init(context, "demo-key")
        // The state is read only after the handshake has been awaited, so it is no longer pending.
        Dalsano.awaitHandshakeForTesting()

        assertEquals(HandshakeState.Validated, Dalsano.getHandshakeStateForTesting())
        assertEquals("aud-demo", Dalsano.getConfigForTesting()?.sourceId)
        val sent = backend.received.first { it.path == "/api/v1/handshake" }
        assertEquals("demo-key", sent.apiKey)
    }

    @Test
    fun anUnknownKeyEndsInvalid() {
        Dalsano.init(context, "unknown-key")
        Dalsano.awaitHandshakeForTesting()

        assertEquals(HandshakeState.Invalid, Dalsano.getHandshakeStateForTesting())
        // An Invalid handshake leaves sourceId null, not empty.
        assertNull(Dalsano.getConfigForTesting()?.sourceId)
    }

    /**
     * The file name must match the one the SDK writes its identity to, or the install id check
     * would read null.
     */
    private fun prefs() = context.getSharedPreferences("ai.dalsano.sdk.identity", Context.MODE_PRIVATE)
}
