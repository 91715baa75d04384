/*
 * Drives `Dalsano.present` end to end under Robolectric. present starts DalsanoActivity from a
 * host Activity, and the test builds that activity from the captured intent. It then plays the
 * page by calling the `dalsano` JavaScript interface, the WebView clients and the back dispatcher.
 * setUp finishes init and the handshake first, so the study URL can carry the backend's source id.
 */
package ai.dalsano.sdk

import ai.dalsano.sdk.internal.DalsanoActivity
import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PresentTest {
    private val backend = startBackend()
    private lateinit var host: Activity
    /**
     * Every result the SDK hands back, in arrival order. Comparing the whole list also shows that
     * no second callback fired.
     */
    private val results = mutableListOf<Result>()

    @Before
    fun setUp() {
        Dalsano.init(RuntimeEnvironment.getApplication(), "demo-key")
        Dalsano.awaitHandshakeForTesting()
        // A plain Activity serves as host; its shadow records the intent that present starts,
        // which launch() reads.
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun reset() {
        Dalsano.resetForTesting()
        backend.stop()
    }

    @Test
    fun presentShowsTheStudyPageAndReportsItsCompletion() {
        // identify must come before present, or present fails with IntegrationError, as
        // presentRefusesABlankStudyIdAndAMissingIdentify shows.
        Dalsano.identify("user-1")
        Dalsano.present(host, "study-1") { results += it }
        val page = launch()
        val installId = Dalsano.getConfigForTesting()!!.installId
        // The URL is the study base plus the study id, then source_user_id from identify,
        // source_id from the handshake and fs_ctx set to the install id, in that order.
        assertEquals(
            "https://study.example/study-1?source_user_id=user-1&source_id=aud-demo&fs_ctx=$installId",
            shadowOf(page.webView()).lastLoadedUrl,
        )

        // A ready message marks the content as shown; before it, a single back press cancels at
        // once.
        page.post("""{"v":1,"type":"ready"}""")
        assertTrue(page.contentShown)
        // review_eligible true in the message becomes Result.Completed(reviewEligible = true).
        page.post("""{"v":1,"type":"completed","review_eligible":true}""")

        assertEquals(listOf<Result>(Result.Completed(reviewEligible = true)), results)
        // Completion both finishes the page and clears the static resultCallback, and the second
        // present below then runs normally to Cancelled.
        assertTrue(page.isFinishing)
        assertNull(DalsanoActivity.resultCallback)

        Dalsano.present(host, "study-2") { results += it }
        launch().post("""{"v":1,"type":"cancelled"}""")
        assertEquals(Result.Cancelled, results.last())
    }

    @Test
    fun aNullParamFromAJavaHostAddsNoPairToTheStudyUrl() {
        Dalsano.identify("user-1")
        // The unchecked cast puts a null value into a Map<String, String>, as a Java caller can.
        @Suppress("UNCHECKED_CAST")
        val params = hashMapOf("plan" to "pro", "note" to null) as Map<String, String>
        Dalsano.present(host, "study-1", params) { results += it }

        val url = shadowOf(launch().webView()).lastLoadedUrl
        // Extra params sit between source_id and fs_ctx. With note dropped, plan=pro is the only
        // pair there.
        assertTrue(url, "source_id=aud-demo&plan=pro&fs_ctx=" in url)
    }

    @Test
    fun presentRefusesABlankStudyIdAndAMissingIdentify() {
        // No identify yet, so this run is refused. The blank id after identify is refused too,
        // giving two IntegrationError results.
        Dalsano.present(host, "study-1") { results += it }
        Dalsano.identify("user-1")
        Dalsano.present(host, "  ") { results += it }

        val refused = Result.Failed(FailureReason.IntegrationError)
        assertEquals(listOf<Result>(refused, refused), results)
        // Neither refusal started an activity or kept the presentation latch, which can still be
        // acquired.
        assertNull(shadowOf(host).nextStartedActivity)
        assertTrue(Dalsano.acquirePresentationLatch())
    }

    @Test
    fun aSecondPresentWhileOneRunsIsTechRejected() {
        Dalsano.identify("user-1")
        Dalsano.present(host, "study-1") { results += it }
        // The first run holds the presentation until its page reports, so the second is answered
        // at once with AlreadyPresenting.
        Dalsano.present(host, "study-2") { results += it }

        assertEquals(listOf<Result>(Result.TechRejected(TechRejectedReason.AlreadyPresenting)), results)
        // The running page still reports its own cancellation after the rejection.
        launch().post("""{"v":1,"type":"cancelled"}""")
        assertEquals(Result.Cancelled, results.last())
    }

    @Test
    fun backPressesCancelBeforeTheContentShowsOrOnTheThirdQuickPress() {
        Dalsano.identify("user-1")
        Dalsano.present(host, "study-1") { results += it }
        // Before any ready message, one back press cancels.
        launch().onBackPressedDispatcher.onBackPressed()
        assertEquals(listOf<Result>(Result.Cancelled), results)

        Dalsano.present(host, "study-1") { results += it }
        val page = launch()
        page.post("""{"v":1,"type":"ready"}""")
        // A fake elapsedClock fixes the presses at 10 000, 11 500 and 13 000 ms. The second press
        // changes nothing and the third cancels, so three presses spread over 3 000 ms still count
        // as quick.
        var now = 10_000L
        page.elapsedClock = { now }
        page.onBackPressedDispatcher.onBackPressed()
        now += 1_500
        page.onBackPressedDispatcher.onBackPressed()
        // The count is still the one Cancelled from the first run.
        assertEquals(1, results.size)
        now += 1_500
        page.onBackPressedDispatcher.onBackPressed()
        assertEquals(listOf<Result>(Result.Cancelled, Result.Cancelled), results)
    }

    @Test
    fun anOffHostNavigationOrTheLoadTimeoutFailsTheRun() {
        Dalsano.identify("user-1")
        Dalsano.present(host, "study-1") { results += it }
        val page = launch()
        val web = page.webView()
        // Returning true means the WebView will not load that URL; the run then ends with
        // Failed(Unexpected).
        val blocked = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, mainFrameRequest("https://elsewhere.example/x"))
        assertTrue(blocked)
        assertEquals(listOf<Result>(Result.Failed(FailureReason.Unexpected)), results)

        Dalsano.present(host, "study-1") { results += it }
        launch()
        // Idling the main looper through 31 s of clock fires the page-load timeout, which reports
        // NetworkIssue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertEquals(Result.Failed(FailureReason.NetworkIssue), results.last())
    }

    @Test
    fun theWindowInsetsReachThePageOnTheirOwnSides() {
        Dalsano.identify("user-1")
        Dalsano.present(host, "study-1") { results += it }
        val page = launch()
        // Insets.of takes left, top, right and bottom, so 1, 2, 3 and 4 let each side be told
        // apart in the script.
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4)).build()

        ViewCompat.dispatchApplyWindowInsets(page.webView().parent as ViewGroup, insets)

        // Each side arrives as evaluated script naming its variable with its pixel value, for
        // example '--dalsano-safe-area-inset-top', '2px'.
        val script = shadowOf(page.webView()).lastEvaluatedJavascript
        for ((side, px) in listOf("left" to 1, "top" to 2, "right" to 3, "bottom" to 4)) {
            assertTrue(script, "'--dalsano-safe-area-inset-$side', '${px}px'" in script)
        }
    }

    @Test
    fun thePagesCameraRequestIsAnsweredThroughAndroidsPermissionRequest() {
        Dalsano.identify("user-1")
        Dalsano.present(host, "study-1") { results += it }
        val page = launch()
        val answers = mutableListOf<List<String>?>()

        // A video capture request from the page leads to a runtime request for CAMERA alone.
        page.requestMedia(answers, PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        val asked = shadowOf(page).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        // Robolectric records the permission request but never answers it, so the result is
        // delivered by hand with the recorded request code. A denial answers the page with deny(),
        // recorded as null.
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf(null), answers)
    }

    @Test
    fun aGrantCoversOnlyTheCameraAndMicrophone() {
        // CAMERA is granted beforehand, so the answers arrive without any
        // onRequestPermissionsResult call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        Dalsano.identify("user-1")
        Dalsano.present(host, "study-1") { results += it }
        val page = launch()
        val answers = mutableListOf<List<String>?>()

        page.requestMedia(answers, PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID)
        page.requestMedia(answers, PermissionRequest.RESOURCE_MIDI_SYSEX)
        // Of video capture plus protected media id, only video capture is granted. A request for
        // MIDI sysex alone is denied, which gives [[VIDEO_CAPTURE], null].
        assertEquals(listOf(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), null), answers)
    }

    /**
     * Builds DalsanoActivity from the intent the last present started and runs it through setup().
     * Each call takes that intent off the host's queue, so each launch() needs its own present.
     */
    private fun launch(): DalsanoActivity =
        Robolectric.buildActivity(DalsanoActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()

    /**
     * The path is content view, then its first child container, then the WebView at index 0. This
     * helper breaks if DalsanoActivity's layout changes that path.
     */
    private fun DalsanoActivity.webView(): WebView =
        (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as WebView

    /** Asks for [resources] the way the page does; [answers] gets the granted ones, or null for a denial. */
    private fun DalsanoActivity.requestMedia(answers: MutableList<List<String>?>, vararg resources: String) =
        shadowOf(webView()).webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse("https://study.example")
            override fun getResources() = arrayOf(*resources)
            // Records exactly the resources passed to grant, so the test sees what the SDK chose
            // to grant, not what the page asked for.
            override fun grant(resources: Array<out String>?) { answers += resources!!.toList() }
            override fun deny() { answers += null }
        })

    /** Posts [json] the way the page does: through the `dalsano` JavaScript interface. */
    private fun DalsanoActivity.post(json: String) {
        val bridge = shadowOf(webView()).getJavascriptInterface("dalsano")
        // The interface object's class need not be public, so the method is made accessible before
        // it is invoked.
        bridge.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }.invoke(bridge, json)
        // Idling the main looper runs any work the message posted there, so checks right after
        // post see its effects.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun mainFrameRequest(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        // A main-frame request makes this a top-level navigation, not a subresource load.
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
