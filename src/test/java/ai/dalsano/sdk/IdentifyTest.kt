package ai.dalsano.sdk

import android.app.Activity
import android.content.Context
import app.bridge.Bridge
import app.bridge.HandshakeSeam
import app.bridge.HandshakeState
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IdentifyTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val backend = startBackend()

    @After
    fun reset() {
        Dalsano.resetForTesting()
        backend.stop()
    }

    @Test
    fun identifyWhileHandshakingRetriesAndSendsTheUserId() {
        backend.unavailable = true
        Dalsano.init(context, "demo-key")
        Dalsano.awaitHandshakeForTesting()
        assertEquals(HandshakeState.Handshaking, Dalsano.getHandshakeStateForTesting())

        backend.unavailable = false
        Dalsano.identify("user-1")
        Dalsano.awaitHandshakeForTesting()

        assertEquals(HandshakeState.Validated, Dalsano.getHandshakeStateForTesting())
        val sent = JSONObject(backend.received.last { it.path == "/api/v1/handshake" }.body)
        assertEquals("user-1", sent.getString("source_user_id"))
    }

    @Test
    fun aHandshakeThatThrowsIsStartedAgainByTheNextIdentify() {
        var calls = 0
        Dalsano.setHandshakeSeamForTesting(HandshakeSeam { key, facts, host ->
            check(calls++ > 0) { "no facts" }
            HandshakeSeam.default.handshake(key, facts, host)
        })
        Dalsano.init(context, "demo-key")
        Dalsano.awaitHandshakeForTesting()

        Dalsano.identify("user-1")
        Dalsano.awaitHandshakeForTesting()
        assertEquals(HandshakeState.Validated, Dalsano.getHandshakeStateForTesting())
    }

    @Test
    fun identifyBeforeInitIsALoggedMisuseOnly() {
        val logged = mutableListOf<String>()
        Dalsano.setMisuseTrapForTesting(Bridge { logged += it })

        Dalsano.identify("user-1")

        assertEquals(listOf("identify() called before init() — ignored"), logged)
        assertNull(Dalsano.getConfigForTesting())
        assertEquals(0, backend.received.size)
    }

    @Test
    fun anIdOver128CharactersClearsTheUserId() {
        Dalsano.init(context, "demo-key")
        Dalsano.identify("user-1")
        Dalsano.identify("u".repeat(129))
        assertNull(Dalsano.getConfigForTesting()?.sourceUserId)

        Dalsano.identify("u".repeat(128))
        assertEquals(128, Dalsano.getConfigForTesting()?.sourceUserId?.length)
    }

    @Test
    fun aRefusedKeyMakesPresentFailWithIntegrationError() {
        Dalsano.init(context, "unknown-key")
        Dalsano.identify("user-1")
        Dalsano.awaitHandshakeForTesting()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        var result: Result? = null
        Dalsano.present(activity, "study-1") { result = it }

        assertEquals(Result.Failed(FailureReason.IntegrationError), awaitOnMain { result })
        assertEquals(1, backend.received.count { it.path == "/api/v1/handshake" })
    }
}
