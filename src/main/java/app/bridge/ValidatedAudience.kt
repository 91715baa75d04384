/*
 * PageState holding an optional audience source id, printed as Validated(...).
 */
package app.bridge

data class ValidatedAudience(val audienceSourceId: String?) : PageState {
    override fun toString(): String = "Validated(audienceSourceId=$audienceSourceId)"
}
