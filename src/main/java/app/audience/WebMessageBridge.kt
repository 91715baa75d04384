/*
 * Receives postMessage calls from the page and drops those from subframes or with no data. It
 * hands the rest to the bridge's current listener. The code never replies through the reply proxy
 * and does not check the source origin.
 */
package app.audience

import android.net.Uri
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat

/**
 * [WebViewCompat.WebMessageListener] that forwards main-frame messages from the page
 * to the host [BridgeWebView]'s listener.
 */
internal class WebMessageBridge(private val bridge: BridgeWebView) : WebViewCompat.WebMessageListener {

    override fun onPostMessage(
        view: WebView,
        message: WebMessageCompat,
        sourceOrigin: Uri,
        isMainFrame: Boolean,
        replyProxy: JavaScriptReplyProxy,
    ) {
        if (!isMainFrame) return
        val data = message.data ?: return
        bridge.listener?.onMessage(data)
    }
}
