package app.audience

/** Fixed text. */
data class Literal(
    val text: String,
) : Target
