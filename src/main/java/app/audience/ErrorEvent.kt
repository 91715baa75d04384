/*
 * Activity event carrying an error code and message, both printed by toString.
 */
package app.audience

internal data class ErrorEvent(val code: String, val message: String) : ActivityEvent() {
    override fun toString(): String = "Error(code=$code, message=$message)"
}
