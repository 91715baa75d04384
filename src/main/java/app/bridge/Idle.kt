package app.bridge

/**
 * Shared PageState value. This is separate from the Idle Phase in app.audience.
 */
object Idle : PageState
