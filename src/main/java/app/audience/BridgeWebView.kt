package app.audience

import ai.dalsano.sdk.internal.DalsanoActivity
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import app.bridge.Environment
import java.net.URI

/**
 * Hosts the embedded page's WebView together with its page-scoped state.
 */
internal class BridgeWebView(internal val timeout: RequestTimeout = RequestTimeout()) {
  /**
   * Invoked by the armed timeout in openUrl; when null, the timeout fires with no effect.
   */
  var loadTimeoutCallback: (() -> Unit)? = null
  var errorCallback: ((Throwable) -> Unit)? = null
  private var webView: WebView? = null
  internal var listener: PageListener? = null

  private var environment: Environment = Environment.Dev
  private var scheme: String? = null
  private var host: String? = null
  /**
   * -1 means no explicit port or the scheme's default port; matchesOrigin compares against this
   * normalized value.
   */
  private var port: Int = -1

  private var disposed: Boolean = false

  internal var pendingInsets: SafeAreaInsets? = null
  internal var pendingAppearance: DeviceSettings? = null

  /**
   * Remembers the safe-area insets as pending and pushes them into the page when a
   * WebView exists. No-op once disposed without a WebView.
   */
  fun applyInsets(left: Int, top: Int, right: Int, bottom: Int) {
    val wv = webView
    // After disposal with no WebView, updates are dropped and not kept as pending. Otherwise the
    // values are stored even when no WebView exists yet.
    if (wv == null && disposed) return
    pendingInsets = SafeAreaInsets(top, right, bottom, left)
    if (wv == null) return

    wv.evaluateJavascript(SafeAreaCss.buildInsetScript(top, right, bottom, left), null)
  }

  /**
   * Runs the back-press script in the loaded page.
   */
  fun dispatchBackPressed() {
    // No WebView means no page to notify, so this does nothing.
    val wv = webView ?: return
    wv.evaluateJavascript(BackPressScript.backPressedScript(), null)
  }

  /**
   * Creates a fresh WebView in [container] and navigates it to [url]. [allowedUrl], when
   * given, must equal [url]; otherwise [url] is checked against the allowed URLs of
   * [environment]. A refused URL is reported through [errorCallback] and not loaded.
   */
  fun openUrl(
    activity: DalsanoActivity,
    container: FrameLayout,
    url: String,
    listener: PageListener,
    environment: Environment,
    allowedUrl: String?,
  ) {
    // Clears the disposed flag so applyInsets and applyAppearance accept updates again for the new
    // page.
    disposed = false
    this.listener = listener
    this.environment = environment
    // A parse failure leaves scheme and host null, which makes matchesOrigin return false for
    // every origin.
    val parsed = try { Uri.parse(url) } catch (_: Throwable) { null }
    // The scheme is lowercased so the "https" and "http" checks match any case. The host is stored
    // as parsed.
    scheme = parsed?.scheme?.lowercase()
    host = parsed?.host
    val rawPort = parsed?.port ?: -1
    // Treat scheme-default ports as "no explicit port" so `https://host:443`
    // matches `https://host`.
    port =
      if (rawPort == -1 ||
        (scheme == "https" && rawPort == 443) ||
        (scheme == "http" && rawPort == 80)
      ) -1 else rawPort
    // A new WebView is created on every call, and the webView field is replaced with it.
    val wv = WebView(activity).apply {
      layoutParams = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT,
      )
      settings.javaScriptEnabled = true
      settings.mediaPlaybackRequiresUserGesture = false
      settings.domStorageEnabled = true
      // Closed webview: reject mixed content outright and turn off every file /
      // content access surface. Safe browsing is on; zoom is off.
      settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
      settings.allowFileAccess = false
      settings.allowContentAccess = false
      settings.allowFileAccessFromFileURLs = false
      settings.allowUniversalAccessFromFileURLs = false
      settings.safeBrowsingEnabled = true
      settings.setSupportZoom(false)
      settings.builtInZoomControls = false
      settings.displayZoomControls = false
      webViewClient = NavigationWebViewClient(this@BridgeWebView)
      webChromeClient = PermissionChromeClient(activity)
      // Allow algorithmic darkening where the WebView supports it.
      if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
        WebSettingsCompat.setAlgorithmicDarkeningAllowed(settings, true)
      }
    }
    webView = wv

    val origin = originOf(url)
    // The "dalsano" object is injected only into frames of this single origin. A URL with no
    // scheme or host gets no listener, so the page renders but cannot exchange messages with
    // the SDK.
    if (origin != null && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
      WebViewCompat.addWebMessageListener(
        wv,
        "dalsano",
        setOf(origin),
        WebMessageBridge(this),
      )
    }

    // The view is attached before the URL check, so a refused URL leaves an empty WebView in the
    // container.
    container.addView(wv)

    // An allowedUrl must match exactly as a string, with no normalization of case, port or
    // trailing slash.
    val urlMismatch = if (allowedUrl != null) url != allowedUrl else !AllowedUrls.isAllowedUrl(url, environment)
    if (urlMismatch) {
      // Report the refused host through the error callback instead of loading.
      val errorHost = try {
        // Falls back to "?" when the URL cannot be parsed or has no host.
        URI(url).host ?: "?"
      } catch (_: Throwable) {
        "?"
      }
      errorCallback?.invoke(
        RuntimeException("resolver produced disallowed host: $errorHost"),
      )
      return
    }
    // The timeout is armed before loading starts. When it fires it reports the load timeout
    // through loadTimeoutCallback.
    timeout.arm {
      notifyLoadTimeout(this)
    }

    wv.loadUrl(url)
  }

  /**
   * Remembers the appearance and locales as pending and pushes a `settings` update
   * into the page when a WebView exists. No-op once disposed without a WebView.
   */
  fun applyAppearance(appearance: Appearance, locales: List<String>) {
    val wv = webView
    if (wv == null && disposed) return
    pendingAppearance = DeviceSettings(appearance, locales)
    if (wv == null) return

    wv.evaluateJavascript(ScriptBuilder.buildDeviceSettingsScript(appearance, locales), null)
  }

  private fun notifyLoadTimeout(bridge: BridgeWebView) {
    val callback = bridge.loadTimeoutCallback ?: return
    callback()
  }

  /**
   * Returns null without a scheme or host, for example for "about:blank".
   */
  private fun originOf(rawUrl: String): String? {
    val uri = try { Uri.parse(rawUrl) } catch (_: Throwable) { null } ?: return null
    val scheme = uri.scheme ?: return null
    val host = uri.host ?: return null
    val portSuffix = if (uri.port != -1) ":${uri.port}" else ""
    return "$scheme://$host$portSuffix"
  }

  /**
   * True when the origin is the loaded page's, or the emulator's host loopback on
   * port 4001 in the local environment.
   */
  internal fun matchesOrigin(scheme: String?, host: String?, port: Int): Boolean =
    scheme != null && host != null &&
      this.scheme != null && this.host != null && (
        scheme == this.scheme && host == this.host && port == this.port ||
          environment == Environment.Local && host == "10.0.2.2" &&
          (scheme == "http" || scheme == "https") && port == 4001
        )

  /**
   * Maps ("https", 443) to -1, ("https", 8443) to 8443, and ("http", 443) to 443. The scheme must
   * already be lowercase to match.
   */
  internal fun normalizePort(scheme: String?, port: Int): Int = when {
    port == -1 -> -1
    scheme == "https" && port == 443 -> -1
    scheme == "http" && port == 80 -> -1
    else -> port
  }
}
