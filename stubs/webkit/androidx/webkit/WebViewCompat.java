// Stand-in for androidx.webkit (only 1.4.0 is served, without algorithmic darkening): the few
// members the SDK calls, doing their work on the framework WebView. Not the real library.
package androidx.webkit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Set;

public final class WebViewCompat {
    private WebViewCompat() {}

    public interface WebMessageListener {
        void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame,
                JavaScriptReplyProxy replyProxy);
    }

    public static PackageInfo getCurrentWebViewPackage(Context context) {
        // Ignores the context, which androidx.webkit uses below API 26.
        return WebView.getCurrentWebViewPackage();
    }

    /**
     * Exposes {@code window.<jsObjectName>.postMessage(string)} to the page through
     * addJavascriptInterface; each message reaches the listener on the main thread, as the real
     * listener's do. The origin reported is the first allowed rule.
     */
    public static void addWebMessageListener(WebView webView, String jsObjectName, Set<String> allowedOriginRules,
            WebMessageListener listener) {
        Uri origin = allowedOriginRules.isEmpty() ? Uri.EMPTY : Uri.parse(allowedOriginRules.iterator().next());
        Handler main = new Handler(Looper.getMainLooper());
        JavaScriptReplyProxy proxy = new JavaScriptReplyProxy() {};
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void postMessage(String message) {
                // isMainFrame is always true here, and no origin rule is enforced, unlike
                // androidx.webkit, which checks the sender against the rules.
                main.post(() -> listener.onPostMessage(webView, new WebMessageCompat(message), origin, true, proxy));
            }
        }, jsObjectName);
    }
}
