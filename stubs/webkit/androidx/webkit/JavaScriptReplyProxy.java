// Stand-in for androidx.webkit (only 1.4.0 is served, without algorithmic darkening): the few
// members the SDK calls, doing their work on the framework WebView. Not the real library.
package androidx.webkit;

/** The page-side sender handed to a listener; the SDK never replies through it. */
public abstract class JavaScriptReplyProxy {
}
