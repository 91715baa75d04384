package ai.dalsano.sdk

import android.content.Context
import org.robolectric.RuntimeEnvironment
import app.bridge.HandshakeState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InitTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @After
    fun reset() = Dalsano.resetForTesting()

    @Test
    fun initKeepsOneInstallIdAcrossARestartAndIgnoresASecondInit() {
        Dalsano.init(context, "key-a")
        val installId = Dalsano.getConfigForTesting()?.installId
        assertNotNull(installId)
        assertEquals(installId, prefs().getString("installId", null))

        Dalsano.init(context, "key-b")
        assertEquals("key-a", Dalsano.getConfigForTesting()?.apiKey)

        Dalsano.resetForTesting()
        assertEquals(HandshakeState.Uninitialized, Dalsano.getHandshakeStateForTesting())
        Dalsano.init(context, "key-b")
        assertEquals(installId, Dalsano.getConfigForTesting()?.installId)
    }

    private fun prefs() = context.getSharedPreferences("ai.dalsano.sdk.identity", Context.MODE_PRIVATE)
}
