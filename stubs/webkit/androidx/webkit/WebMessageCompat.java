// Stand-in for androidx.webkit (only 1.4.0 is served, without algorithmic darkening): the few
// members the SDK calls, doing their work on the framework WebView. Not the real library.
package androidx.webkit;

/** A message the page posted; its string data. */
public class WebMessageCompat {
    /**
     * No message ports are kept, unlike androidx.webkit.
     */
    private final String data;

    public WebMessageCompat(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
