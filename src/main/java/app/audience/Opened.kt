package app.audience

/**
 * Shared Mode value that holds no fields, so callers can reuse it.
 */
object Opened : Mode()
