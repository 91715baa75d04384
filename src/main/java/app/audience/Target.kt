package app.audience

/** One part of a [Template]. */
interface Target

/** A query key slot, named by [name]. */
data class KeyTarget(val name: String) : Target

/** A value slot, named by [name]. */
data class ValueTarget(val name: String) : Target
