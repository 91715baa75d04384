/*
 * Checks fetchInterviewStatuses against the backend's data file. The result maps each asked study
 * to a status, once and in the caller's order. Caller mistakes and refused keys give
 * IntegrationError, while a 503 or a stopped server gives NetworkIssue. fetch waits on the main
 * looper and also checks that the callback runs on the main thread. The last test calls
 * DefaultStatusClient.parseStatus directly.
 */
package ai.dalsano.sdk

import android.content.Context
import android.os.Looper
import app.audience.DefaultStatusClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StatusesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The same data object goes to the backend, which reads it on every request, so editing it
     * here changes the backend's answers at once.
     */
    private val data = JSONObject(File("stubs/backend/backend-data.json").readText())
    private val backend = startBackend(data)

    @After
    fun reset() {
        Dalsano.resetForTesting()
        backend.stop()
    }

    private fun fetch(vararg studyIds: String): FetchResult {
        var result: FetchResult? = null
        Dalsano.fetchInterviewStatuses(studyIds.toList()) {
            // Throws if the result is delivered off the main thread.
            check(Looper.myLooper() == Looper.getMainLooper())
            result = it
        }
        // Loops until the callback has set result, re-reading the captured var each time.
        return awaitOnMain { result }
    }

    @Test
    fun everyAskedStudyGetsAStatusInTheCallersOrder() {
        Dalsano.init(context, "demo-key")
        Dalsano.identify("user-1")

        // study-3 is asked twice. The backend returns no entry for unknown-study, and the SDK
        // fills in UnknownStudy.
        val result = fetch("study-3", "study-2", "unknown-study", "study-3")

        val expected = linkedMapOf(
            "study-3" to InterviewStatus.TechRejected("camera_unavailable"),
            "study-2" to InterviewStatus.Completed,
            "unknown-study" to InterviewStatus.UnknownStudy,
        )
        assertEquals(FetchResult.Statuses(expected), result)
        // Map equality ignores order, so the key lists are compared too: study-3, study-2,
        // unknown-study, with the repeated study-3 dropped.
        assertEquals(expected.keys.toList(), (result as FetchResult.Statuses).statuses.keys.toList())
        val sent = JSONObject(backend.received.last { it.path == "/api/v1/interview-statuses" }.body)
        assertEquals("user-1", sent.getString("source_user_id"))
    }

    @Test
    fun callerMistakesAndRefusedKeysAreIntegrationErrors() {
        val integrationError = FetchResult.Failed(FailureReason.IntegrationError)
        // Before init the fetch is refused.
        assertEquals(integrationError, fetch("study-1"))

        Dalsano.init(context, "demo-key")
        // After init but before identify, the fetch is refused again.
        assertEquals(integrationError, fetch("study-1"))

        Dalsano.identify("user-1")
        Dalsano.awaitHandshakeForTesting()
        // Removing demo-key makes the backend answer 401, which also maps to IntegrationError. It
        // is the only statuses request so far, so the two earlier refusals never reached the
        // network.
        data.getJSONObject("keys").remove("demo-key")
        assertEquals(integrationError, fetch("study-1"))
        assertEquals(1, backend.received.count { it.path == "/api/v1/interview-statuses" })

        Dalsano.resetForTesting()
        Dalsano.init(context, "unknown-key")
        Dalsano.identify("user-1")
        // A key whose handshake ends Invalid is refused as well.
        assertEquals(integrationError, fetch("study-1"))
    }

    @Test
    fun aBackendThatFailsOrDoesNotAnswerIsANetworkIssue() {
        Dalsano.init(context, "demo-key")
        Dalsano.identify("user-1")
        Dalsano.awaitHandshakeForTesting()
        val networkIssue = FetchResult.Failed(FailureReason.NetworkIssue)

        backend.unavailable = true
        // Every path answers 503 while unavailable is set.
        assertEquals(networkIssue, fetch("study-1"))

        backend.stop()
        // A stopped server refuses the connection, which counts as a NetworkIssue too.
        assertEquals(networkIssue, fetch("study-1"))
    }

    @Test
    fun parseStatusReadsEachEntryOnItsOwn() {
        // A null argument stays null, so the null case reaches parseStatus itself.
        fun parse(json: String?) = DefaultStatusClient.parseStatus(json?.let { JSONObject(it) })

        assertNull(parse(null))
        // An entry needs a non-empty, known status string. reason is kept only for tech_rejected,
        // where it may be missing.
        assertNull(parse("""{"reason":"x"}"""))
        assertNull(parse("""{"status":""}"""))
        assertNull(parse("""{"status":"no_such_status"}"""))
        assertEquals(InterviewStatus.Completed, parse("""{"status":"completed","reason":"ignored"}"""))
        assertEquals(InterviewStatus.TechRejected("camera"), parse("""{"status":"tech_rejected","reason":"camera"}"""))
        assertEquals(InterviewStatus.TechRejected(null), parse("""{"status":"tech_rejected"}"""))
    }
}
