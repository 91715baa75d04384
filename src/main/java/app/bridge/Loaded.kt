package app.bridge

/**
 * Shared PageState value that holds no fields, so callers can reuse it.
 */
object Loaded : PageState
