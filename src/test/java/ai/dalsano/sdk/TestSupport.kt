/*
 * Helpers shared by the SDK tests. startBackend launches a local HTTP backend on a free port and
 * sets the ai.dalsano.sdk.apiHost system property to its host and port. awaitOnMain pumps
 * Robolectric's main looper while polling, because callbacks posted to the main thread run only
 * when that looper is idled.
 */
package ai.dalsano.sdk

import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import stub.backend.BackendStandIn
import java.io.File

/** Starts the backend stand-in with [data] (its shipped data) and points the SDK's apiHost setting at it. */
fun startBackend(data: JSONObject = JSONObject(File("stubs/backend/backend-data.json").readText())): BackendStandIn =
    BackendStandIn(data).start()
        .also { System.setProperty("ai.dalsano.sdk.apiHost", it.hostAndPort) }

/** Runs the main looper until [value] gives non-null, as the host's main thread would. */
fun <T : Any> awaitOnMain(timeoutMillis: Long = 10_000, value: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMillis
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        Thread.sleep(10)
    }
    fail("nothing arrived on the main thread")
    throw AssertionError()
}
