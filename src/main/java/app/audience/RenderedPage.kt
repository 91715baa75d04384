package app.audience

/** A loaded page URL and the keys rendered into it. */
data class RenderedPage(val url: String, val renderedKeys: List<String>) {
    /**
     * Fixed log format that lists the URL and the rendered keys.
     */
    override fun toString(): String = "RenderedBase(url=$url, renderedKeys=$renderedKeys)"
}
