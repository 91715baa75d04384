/*
 * Render state holding the page URL and its rendered keys.
 */
package app.audience

data class Rendered(val url: String, val renderedKeys: List<String>) : RenderState
