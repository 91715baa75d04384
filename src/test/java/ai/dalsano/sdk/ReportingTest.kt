/*
 * Checks the report queue. init queues a session report, which is uploaded to /api/v1/reports from
 * a queue file under noBackupFilesDir. A 503 keeps the report and retries, a 400 drops only the
 * named reports, an oversized first report is dropped unsent, and a corrupt file is set aside.
 * Tests seed the file with queue() and poll with awaitOnMain until the backend or the file shows
 * the expected state.
 */
package ai.dalsano.sdk

import android.app.Activity
import android.content.Context
import app.events.Hashing
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ReportingTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val backend = startBackend()
    /**
     * The directory name is a fingerprint of the reports URL and the api key. It must be built
     * from exactly the URL the SDK posts to, including http and this backend's host and port, or
     * queue() would write where the SDK never reads.
     */
    private val scopeDir = File(
        context.noBackupFilesDir,
        "dalsano-reporting/" + Hashing.fingerprint(URL("http://${backend.hostAndPort}/api/v1/reports"), "demo-key"),
    )
    private val queueFile = File(scopeDir, "queue.json")

    @After
    fun reset() {
        Dalsano.resetForTesting()
        backend.stop()
    }

    private fun queued(): Int = JSONObject(queueFile.readText()).getJSONArray("reports").length()

    /**
     * Builds a report holding every field the backend requires; extra lets a test break one field
     * or add padding.
     */
    private fun report(id: String, extra: JSONObject.() -> Unit = {}) = JSONObject()
        .put("event_id", id).put("event_name", "test").put("event_ts", "2026-01-01T00:00:00Z")
        .put("sequence_number", 7).put("network", "wifi").put("config_id", "").apply(extra)

    private fun queue(vararg reports: JSONObject) {
        scopeDir.mkdirs()
        queueFile.writeText(JSONObject().put("reports", JSONArray(reports.toList())).toString())
    }

    private fun reportRequests() = backend.received.count { it.path == "/api/v1/reports" }

    @Test
    fun initQueuesTheSessionReportAndTheCoordinatorUploadsIt() {
        Dalsano.init(context, "demo-key")
        Dalsano.identify("user-1")

        // The first report after init is the session event, with sequence_number 1 and the install
        // id from the config.
        val stored = awaitOnMain { backend.reports.firstOrNull() }
        assertEquals("session", stored.getString("event_name"))
        assertEquals(1L, stored.getLong("sequence_number"))
        assertEquals(Dalsano.getConfigForTesting()!!.installId, stored.getString("install_id"))
        // An empty queue file shows the accepted report was removed.
        awaitOnMain { queued().takeIf { it == 0 } }

        Dalsano.resetForTesting()
        Dalsano.init(context, "demo-key")
        // The next init's session report carries 2, so the sequence counter outlives
        // resetForTesting.
        assertEquals(2L, awaitOnMain { backend.reports.getOrNull(1) }.getLong("sequence_number"))
    }

    @Test
    fun aServerErrorKeepsTheReportAndRetries() {
        backend.unavailable = true
        Dalsano.init(context, "demo-key")
        // Waiting for at least one request ensures the 503 has been seen before the queue is read.
        awaitOnMain { reportRequests().takeIf { it > 0 } }
        assertEquals(1, queued())

        backend.unavailable = false
        awaitOnMain { backend.reports.firstOrNull() }
        awaitOnMain { queued().takeIf { it == 0 } }
    }

    @Test
    fun a400DropsOnlyTheReportsItNames() {
        // A numeric event_ts fails the backend's check that event_ts is a String.
        queue(report("numeric-ts") { put("event_ts", 12345) })
        Dalsano.init(context, "demo-key")

        awaitOnMain { backend.reports.firstOrNull() }
        awaitOnMain { queued().takeIf { it == 0 } }
        assertEquals(listOf("session"), backend.reports.map { it.getString("event_name") })
        // Exactly two requests were made, and only session was stored. The 400 removed the named
        // report without a retry and kept the session report, which a later request delivered.
        assertEquals(2, reportRequests())
    }

    @Test
    fun anOversizedFirstReportIsDroppedUnsent() {
        // 600 * 1024 characters of padding make this report too large to upload.
        queue(report("huge") { put("padding", "x".repeat(600 * 1024)) })
        Dalsano.init(context, "demo-key")

        awaitOnMain { backend.reports.firstOrNull() }
        assertEquals(listOf("session"), backend.reports.map { it.getString("event_name") })
        // No request body ever contained the report's id huge.
        assertTrue(backend.received.none { "huge" in it.body })
    }

    @Test
    fun aCorruptQueueFileIsSetAsideAndTheQueueStartsEmpty() {
        scopeDir.mkdirs()
        queueFile.writeText("{not json")
        Dalsano.init(context, "demo-key")

        awaitOnMain { backend.reports.firstOrNull() }
        assertEquals(1, backend.reports.size)
        // The unreadable file is kept as queue.corrupt.json with its text intact, and only the new
        // session report is sent.
        assertEquals("{not json", File(scopeDir, "queue.corrupt.json").readText())
    }

    @Test
    fun theLastActivityStoppingFlushesAtOnce() {
        backend.unavailable = true
        Dalsano.init(context, "demo-key")
        // Waiting for a failed attempt ensures the report is queued and waiting for a retry before
        // the host stops.
        awaitOnMain { reportRequests().takeIf { it > 0 } }
        val host = Robolectric.buildActivity(Activity::class.java).setup()

        backend.unavailable = false
        host.stop()

        // The retry comes at a random time up to 5 s away; the flush on background comes at once.

        awaitOnMain(timeoutMillis = 1_000) { backend.reports.firstOrNull() }
    }
}
