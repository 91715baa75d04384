package example

import ai.dalsano.sdk.Dalsano
import ai.dalsano.sdk.internal.DalsanoActivity
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.backend.BackendStandIn
import java.io.File
import kotlin.system.exitProcess

/**
 * A short host app, run under Robolectric against the backend stand-in: it calls the SDK as a host
 * does, plays Android's part (starting the intent that present() recorded) and, since no page renders
 * here, the page's part (posting its messages to the `dalsano` interface), printing each result.
 *
 * Arguments: [api key] [user id] [study id...]; the statuses are fetched for every study id and the
 * first one is presented.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {

    @Test
    fun run() {
        val apiKey = System.getProperty("example.apiKey")
        val userId = System.getProperty("example.userId")
        val studyIds = System.getProperty("example.studyIds").split(',')

        Dalsano.init(RuntimeEnvironment.getApplication(), apiKey)
        Dalsano.identify(userId)

        var fetched = false
        Dalsano.fetchInterviewStatuses(studyIds) { result ->
            println("fetchInterviewStatuses: $result")
            fetched = true
        }
        runMainUntil { fetched }

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var presented = false
        Dalsano.present(activity, studyIds.first()) { result ->
            println("present: $result")
            presented = true
        }
        var launch: Intent? = null
        runMainUntil { presented || shadowOf(activity).nextStartedActivity?.also { launch = it } != null }
        launch?.let { intent ->
            val page = Robolectric.buildActivity(DalsanoActivity::class.java, intent).setup().get()
            val web = (page.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as WebView
            println("study page: ${shadowOf(web).lastLoadedUrl}")
            val dalsano = shadowOf(web).getJavascriptInterface("dalsano")
            val postMessage = dalsano.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }
            for (type in listOf("ready", "completed")) {
                postMessage.invoke(dalsano, JSONObject().put("v", 1).put("type", type).toString())
            }
            runMainUntil { presented }
        }
    }

    /** Runs the main looper, as the host's main thread would, until [done] or ten seconds. */
    private fun runMainUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val backend = BackendStandIn(JSONObject(File("stubs/backend/backend-data.json").readText())).start()
            System.setProperty("ai.dalsano.sdk.apiHost", backend.hostAndPort)
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            System.setProperty("example.apiKey", args.getOrElse(0) { "demo-key" })
            System.setProperty("example.userId", args.getOrElse(1) { "user-1" })
            System.setProperty("example.studyIds", args.drop(2).ifEmpty { listOf("study-1", "study-2") }.joinToString(","))
            println("backend stand-in on ${backend.hostAndPort}")

            val run = JUnitCore.runClasses(ExampleHost::class.java)
            run.failures.forEach { println("example failed: ${it.trace}") }
            backend.stop()
            exitProcess(if (run.wasSuccessful()) 0 else 1)
        }
    }
}
