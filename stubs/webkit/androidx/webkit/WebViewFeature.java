// Stand-in for androidx.webkit (only 1.4.0 is served, without algorithmic darkening): the few
// members the SDK calls, doing their work on the framework WebView. Not the real library.
package androidx.webkit;

import android.os.Build;

public final class WebViewFeature {
    public static final String WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER";
    public static final String ALGORITHMIC_DARKENING = "ALGORITHMIC_DARKENING";

    private WebViewFeature() {}

    /** The listener rides on addJavascriptInterface; darkening needs the API 33 setting. */
    public static boolean isFeatureSupported(String feature) {
        switch (feature) {
            case WEB_MESSAGE_LISTENER: return true;
            case ALGORITHMIC_DARKENING: return Build.VERSION.SDK_INT >= 33;
            // Unknown names give false here; androidx.webkit throws for them.
            default: return false;
        }
    }
}
