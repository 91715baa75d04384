package app.audience

/** A template slot could not be resolved; [token] names the slot. */
data class Unresolvable(
    val token: String,
) : RenderState
