package app.audience

/**
 * Shared Mode value. This is separate from app.events.Pending despite the name.
 */
object Pending : Mode()
