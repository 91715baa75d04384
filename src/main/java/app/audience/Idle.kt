package app.audience

/**
 * Shared Phase value. This is separate from the bridge's Idle PageState.
 */
object Idle : Phase()
