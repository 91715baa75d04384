package app.audience

/** Builds JavaScript injection scripts for the study WebView. No Android deps. */
internal object ScriptBuilder {
    /** Escapes a string for use inside a single-quoted JS string literal. */
    private fun escapeJs(s: String) =
        buildString {
            for (c in s) {
                when (c) {
                    '\\' -> append("\\\\")
                    '\'' -> append("\\'")
                    '\n' -> append("\\n")
                    '\r' -> append("\\r")
                    else -> append(c)
                }
            }
        }.let { "'$it'" }

    fun buildDeviceSettingsScript(
        appearance: Appearance,
        locales: List<String>,
    ): String {
        val fields =
            buildList {
                add("'appearance':'${appearance.value}'")
                // Each locale becomes a quoted, escaped JS string: ["en", "it'x"] gives
                // ['en','it\'x'].
                add("'locales':[${locales.joinToString(",") { escapeJs(it) }}]")
            }
        // The `||{}` keeps an existing window.dalsano and replaces only its deviceSettings.
        return "(function(){" +
            "window.dalsano=window.dalsano||{};" +
            "window.dalsano.deviceSettings={${fields.joinToString(",")}};" +
            "})();"
    }
}
