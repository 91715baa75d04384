package app.audience

/** The colour scheme handed to the page; [value] is its wire name. */
enum class Appearance(val value: String) {
    LIGHT("light"),
    DARK("dark"),
}
