/*
 * Overlay state for a network error, holding a code and a message.
 */
package app.audience

internal data class NetworkError(val code: String, val message: String) : OverlayState() {
    override fun toString(): String = "Error(code=$code, message=$message)"
}
