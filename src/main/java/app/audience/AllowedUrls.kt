package app.audience

import android.net.Uri
import app.bridge.Environment

/** Allowlist check for URLs the WebView may load. */
internal object AllowedUrls {
    /**
     * True only when [url]'s scheme, host and port match the pinned origin for [env] exactly.
     */
    fun isAllowedUrl(url: String, env: Environment): Boolean {
        // Input that cannot be parsed counts as not allowed.
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        val scheme = uri.scheme?.lowercase() ?: return false
        // URIs without a host (e.g. `javascript:`, `data:`) are rejected.
        val host = uri.host ?: return false
        val port = uri.port // -1 when the URL has no explicit port
        return when (env) {
            // Loopback accepts http or https, on port 4001 only. The other environments require
            // https with no explicit port, so even ":443" is rejected.
            Environment.DEV_LOOPBACK -> host == "10.0.2.2" && port == 4001 && (scheme == "http" || scheme == "https")
            Environment.DEVELOPMENT -> scheme == "https" && host == "study.dev.example" && port == -1
            Environment.PRODUCTION -> scheme == "https" && host == "study.example" && port == -1
        }
    }
}
