package app.audience

import java.net.URLEncoder

/** Parsed study URL template. */
class Template(
    val parts: List<Target>,
) {
    /**
     * Renders the template. Returns [Unresolvable] for the first slot whose resolver returns null.
     * Resolved values and keys are escaped before they are appended; keys are also collected.
     */
    fun render(
        resolveHost: () -> String?,
        resolveValue: (String) -> String?,
        resolveKey: (String) -> String?,
    ): RenderState {
        val url = StringBuilder()
        val keys = mutableListOf<String>()
        // The host is appended unencoded so a host:port keeps its ':'; keys and values are
        // percent-encoded.
        for (part in parts) {
            when (part) {
                is Literal -> url.append(part.text)
                is KeyTarget -> {
                    // Slots resolve in template order; the first null aborts and the partial URL
                    // is discarded.
                    val key = resolveKey(part.name) ?: return Unresolvable("KEY:${part.name}")
                    keys += key
                    url.append(encodeComponent(key))
                }
                is HostTarget ->
                    url.append(resolveHost() ?: return Unresolvable("HOST"))
                is ValueTarget -> {
                    val raw = resolveValue(part.name) ?: return Unresolvable("VALUE:${part.name}")
                    url.append(encodeComponent(raw))
                }
            }
        }
        // Keys are listed in template order, with duplicates kept.
        return RenderedResult(url.toString(), keys)
    }

    /** Percent-encodes a URL component; spaces become `%20` and `~` passes verbatim. */
    private fun encodeComponent(s: String): String =
        URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~")

    companion object {
        /** Supplies the default query keys used by [UrlBuilder.resolveLink]. */
        val keyMapper = KeyMapper()

        /** The built-in study URL template, parsed on first use. */
        val current: Template by lazy { parse() }
        // A name runs up to the first '}', so it can never contain one.
        val placeholder = Regex("""\{\{(HOST|VALUE:[^}]+|KEY:[^}]+)\}\}""")

        fun parse(): Template {
            val text =
                "https://{{HOST}}/{{VALUE:STUDY_PUBLIC_ID}}?{{KEY:SOURCE_USER_ID}}={{VALUE:SOURCE_USER_ID}}&{{KEY:SOURCE_ID}}={{VALUE:SOURCE_ID}}"

            val parts = mutableListOf<Target>()
            var cursor = 0
            placeholder.findAll(text).forEach { m ->
                if (m.range.first > cursor) parts += Literal(text.substring(cursor, m.range.first))
                val body = m.groupValues[1]
                parts +=
                    when {
                        body == "HOST" -> HostTarget.INSTANCE
                        body.startsWith("VALUE:") -> ValueTarget(body.removePrefix("VALUE:"))
                        else -> KeyTarget(body.removePrefix("KEY:"))
                    }
                // range.last is inclusive, hence the +1.
                cursor = m.range.last + 1
            }
            // The built-in text ends with a placeholder, so it gets no trailing Literal.
            if (cursor < text.length) parts += Literal(text.substring(cursor))
            return Template(parts)
        }
    }
}
