// Stand-in for androidx.webkit (only 1.4.0 is served, without algorithmic darkening): the few
// members the SDK calls, doing their work on the framework WebView. Not the real library.
package androidx.webkit;

import android.webkit.WebSettings;

public final class WebSettingsCompat {
    private WebSettingsCompat() {}

    public static void setAlgorithmicDarkeningAllowed(WebSettings settings, boolean allow) {
        // Makes no support check first, unlike androidx.webkit, which throws
        // UnsupportedOperationException.
        settings.setAlgorithmicDarkeningAllowed(allow);
    }
}
