package app.bridge

/**
 * Shared instance that holds no state; equality falls back to identity from Object.
 */
object Success : Outcome()
