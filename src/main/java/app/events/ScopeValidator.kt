package app.events

/** Scope validation used by reporting storage. */
object ScopeValidator {
  /** Returns [scope] when it is 64 lowercase hex characters, otherwise throws. */
  fun validateScope(scope: String): String {
    // Uppercase hex, any other length or any other character throws IllegalArgumentException, so
    // the scope is one directory name with no separators.
    require(Regex("[a-f0-9]{64}") matches scope)
    return scope
  }
}
