package app.audience

import ai.dalsano.sdk.internal.DalsanoActivity
import android.Manifest
import android.content.pm.PackageManager
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import androidx.core.content.ContextCompat

/**
 * `WebChromeClient` that swallows JS console messages and resolves the page's media
 * requests through the OS permission API.
 */
internal class PermissionChromeClient(
    private val activity: DalsanoActivity,
) : WebChromeClient() {

    /**
     * Returning true marks the message as handled, so the WebView does not log it itself.
     */
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        // Swallow console output from the page.
        return true
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        request ?: return
        val requested = request.resources
        // Map the WebKit media resources to the Android permissions not yet held.
        val toAsk = mutableListOf<String>()
        val labels = mutableListOf<String>()
        val mapped = mutableListOf<String>()
        // Resource kinds other than camera and microphone add no permission and no label, and
        // are never granted.
        for (r in requested) {
            when (r) {
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> {
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED
                    ) toAsk += Manifest.permission.CAMERA
                    labels += "camera"
                    mapped += r
                }

                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> {
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED
                    ) toAsk += Manifest.permission.RECORD_AUDIO
                    labels += "microphone"
                    mapped += r
                }
            }
        }
        // Example: camera plus microphone gives "camera+microphone", and no mapped resource gives
        // "media".
        val label = labels.joinToString("+").ifEmpty { "media" }
        val grant: (Boolean) -> Unit = { granted ->
            if (granted && mapped.isNotEmpty()) {
                // The grant covers only the mapped resources; a request with none is denied.
                request.grant(mapped.toTypedArray())
            } else {
                request.deny()
            }
        }
        // The host activity asks for the missing permissions and reports the verdict.
        // This also runs with an empty array when every permission is already held. The
        // reported verdict still decides between grant and deny.
        activity.requestPermissions(toAsk.toTypedArray()) { granted: Boolean ->
            grant(granted)
        }
    }
}
