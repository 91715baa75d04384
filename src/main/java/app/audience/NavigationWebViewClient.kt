package app.audience

import android.net.http.SslError
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * `WebViewClient` attached to a [BridgeWebView]: enforces the navigation allowlist and
 * reports load failures and page-finish to [bridge].
 */
internal class NavigationWebViewClient(private val bridge: BridgeWebView) : WebViewClient() {

    /**
     * Main-frame navigations whose scheme, host and port the bridge does not allow are
     * stopped and reported; subframe loads pass through.
     */
    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?,
    ): Boolean {
        // Returning false lets the WebView load the URL itself.
        request ?: return false
        if (!request.isForMainFrame) return false
        val uri = request.url ?: return false
        val scheme = uri.scheme?.lowercase()
        val host = uri.host
        val port = bridge.normalizePort(scheme, uri.port)
        if (bridge.matchesOrigin(scheme, host, port)) return false
        // After stopLoading, returning true keeps the WebView from following the URL. The callback
        // gets the host, or "?" when there is none.
        view?.stopLoading()
        bridge.errorCallback?.invoke(RuntimeException("off-host navigation blocked: ${host ?: "?"}"))
        return true
    }

    override fun onReceivedSslError(
        view: WebView?,
        handler: SslErrorHandler?,
        error: SslError?,
    ) {
        // SSL errors are never bypassed.
        handler?.cancel()
    }

    override fun onPageCommitVisible(view: WebView?, url: String?) {
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // Apply insets and appearance that are still pending.
        bridge.pendingInsets?.let { i ->
            bridge.applyInsets(i.left, i.top, i.right, i.bottom)
        }
        bridge.pendingAppearance?.let { a ->
            bridge.applyAppearance(a.appearance, a.locales)
        }
    }

    /**
     * The renderer process is gone: report it, and return true so the app is not killed.
     */
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        // Returning false here would let the system kill the app process.
        bridge.errorCallback?.invoke(RendererTerminatedException())
        return true
    }

    /**
     * Main-frame load failure: cancel the timeout and report it. Subframe errors are ignored.
     */
    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {
        super.onReceivedError(view, request, error)
        // Subframe and subresource errors neither cancel the timeout nor reach the callback.
        if (request?.isForMainFrame != true) return
        bridge.timeout.cancel()
        // -1 and an empty description are used when WebView supplies no error object.
        val code = error?.errorCode ?: -1
        val desc = error?.description?.toString() ?: ""
        bridge.errorCallback?.invoke(RuntimeException("webview-failed: $code $desc"))
    }

    /** Main-frame HTTP status of 400 or above. Same policy as [onReceivedError]. */
    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?,
    ) {
        super.onReceivedHttpError(view, request, errorResponse)
        if (request?.isForMainFrame != true) return
        val status = errorResponse?.statusCode ?: -1
        // Statuses below 400, and a missing response (-1), are ignored.
        if (status < 400) return
        bridge.timeout.cancel()
        bridge.errorCallback?.invoke(RuntimeException("http-error: $status"))
    }
}
