package app.audience

/**
 * Builds the JavaScript that sets the page's safe-area inset CSS variables.
 */
internal object SafeAreaCss {
    /**
     * Builds a self-invoking script that sets the top, right, bottom and left inset variables.
     */
    fun buildInsetScript(
        top: Int,
        right: Int,
        bottom: Int,
        left: Int,
    ): String = buildString {
        // Example: insets 24, 0, -3, 0 set top to "24px" and bottom to "0px", because negatives
        // clamp to zero.
        append("(function(){")
        listOf(
            "top" to top.toPx(),
            "right" to right.toPx(),
            "bottom" to bottom.toPx(),
            "left" to left.toPx(),
        )
            .forEach { (name, value) -> append(value.toCssVariable(name)) }
        append("})();")
    }

    /** One `setProperty` statement for the named inset variable. */
    private fun String.toCssVariable(name: String) =
        "document.documentElement.style.setProperty('--dalsano-safe-area-inset-$name', '$this');"

    /** Clamps to zero and appends `px`. */
    private fun Int.toPx(): String = "${maxOf(0, this)}px"
}
