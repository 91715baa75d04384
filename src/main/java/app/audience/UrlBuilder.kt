package app.audience

import app.bridge.Environment
import java.net.URLEncoder

/**
 * Builds study URLs from [Template.current].
 *
 * [UrlBuilder.resolveLink] renders the template and returns the rendered keys;
 * [UrlBuilder.finalizeUrl] then adds the link's query params:
 * - Trailing query params are URL-encoded and appended
 * - `fs_ctx` is inserted before any existing fragment when present
 */
class UrlBuilder : UrlResolver {
    /**
     * Renders the study URL for [publicId]. Returns null when the id is blank or a template slot
     * cannot be resolved.
     */
    override fun resolveLink(
        env: Environment,
        publicId: String,
        sourceUserId: String?,
        sourceId: String?,
    ): RenderedPage? {
        // Trimming first means a whitespace-only id returns null, and the slot receives the
        // trimmed id.
        val base = publicId.trim()
        if (base.isEmpty()) return null
        val rendered =
            Template.current.render(
                resolveHost = { hostFor(env) },
                resolveValue = { name -> valueForKey(base, sourceUserId, sourceId, name) },
                resolveKey = Template.keyMapper::defaultKey,
            )
        // The template always has SOURCE_USER_ID and SOURCE_ID value slots, so a null sourceUserId
        // or sourceId makes rendering Unresolvable and this returns null.
        if (rendered is RenderedResult) return RenderedPage(rendered.url, rendered.renderedKeys)
        return null
    }

    /**
     * Appends trailing custom params and, when present, `fs_ctx`.
     *
     * Loopback hosts and the Local environment are switched from `https://` to `http://`.
     * `fs_ctx` is inserted ahead of any fragment to preserve URL structure.
     */
    fun finalizeUrl(
        base: RenderedPage,
        env: Environment,
        params: Map<String, String?>,
        fsCtx: String?,
    ): String {
        val downgrade =
            base.url.startsWith("https://") && run {
                val authority = base.url.removePrefix("https://").substringBefore('/')
                val host =
                    authority
                        .substringAfterLast('@')
                        .substringBefore(':')
                        .lowercase()
                host in LOCAL_HOSTS
            }
        val origin =
            if (env != Environment.Local && !downgrade) {
                base.url
            } else {
                base.url.replaceFirst("https://", "http://")
            }
        // The reserved set also holds the keys the template already wrote, so a custom param can
        // never repeat them.
        val withQuery = appendQuery(origin, params, base.renderedKeys.toSet() + ReservedKeys.RESERVED)
        // The context goes last, after the custom params and before any fragment.
        return appendContext(withQuery, fsCtx)
    }

    /** [buildUrl] on the environment's API host. */
    override fun endpointUrl(
        env: Environment,
        path: String,
        hostOverride: String?,
    ): String =
        buildUrl(env, path, hostOverride, when (env) {
            Environment.DEVELOPMENT -> "mobile.dev.example"
            Environment.DEV_LOOPBACK -> "10.0.2.2:4001"
            Environment.PRODUCTION -> "mobile.example"
        })

    /**
     * Builds a URL for [path] on [hostOverride] when given, otherwise on the environment's host
     * ([defaultHost] outside the Local environment). Loopback hosts use `http`.
     */
    fun buildUrl(
        env: Environment,
        path: String,
        hostOverride: String?,
        defaultHost: String?,
    ): String {
        // One leading slash is removed so the join never doubles it: "/a" and "a" both end in
        // ".../a".
        val trimmedPath = path.removePrefix("/")
        val origin =
            if (hostOverride != null) {
                val host =
                    hostOverride
                        .substringAfterLast('@')
                        .substringBefore(':')
                        .lowercase()
                (if (host in LOCAL_HOSTS) "http" else "https") + "://" + hostOverride
            } else {
                // Local ignores defaultHost.
                if (env == Environment.Local) "http://10.0.2.2:4001" else "https://$defaultHost"
            }
        return "$origin/$trimmedPath"
    }

    private companion object {
        /** Loopback hosts that are served over plain http. */
        private val LOCAL_HOSTS = setOf("localhost", "127.0.0.1", "10.0.2.2")

        fun hostFor(env: Environment): String {
            // Default study host for each environment.
            return when (env) {
                // The port stays in the host because the template appends the HOST slot without
                // encoding.
                Environment.DEV_LOOPBACK -> "10.0.2.2:4001"
                Environment.DEVELOPMENT -> "study.dev.example"
                Environment.PRODUCTION -> "study.example"
            }
        }

        /**
         * Appends [params] as a URL query, encoding keys/values:
         * - Skips keys in [reservedKeys] (the rendered keys and [ReservedKeys.RESERVED]): a custom
         *   param never overrides automatic keys.
         * - Spaces become `%20` (not `+`); RFC 3986 unreserved chars pass verbatim ([A-Za-z0-9-_.~]).
         * - Appends between any existing query and the fragment, using `&` when a query exists or `?`
         *   otherwise.
         */
        private fun appendQuery(
            url: String,
            params: Map<String, String?>,
            reservedKeys: Set<String>,
        ): String {
            if (params.isEmpty()) return url
            val pairs =
                buildList {
                    // Keys are sorted so the same params always give the same URL.
                    for (key in params.keys.sorted()) {
                        if (key in reservedKeys) {
                            ReservedKeys.check(key)
                            continue
                        }
                        // URLEncoder does form encoding; the replaces make it RFC 3986 style, so
                        // "a b*~" becomes "a%20b%2A~".
                        val k = URLEncoder.encode(key, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~")
                        // A null value adds no pair.
                        val value = params[key] ?: continue
                        val v = URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~")
                        add("$k=$v")
                    }
                }
            // If every key was reserved, the URL comes back untouched with no stray "?".
            if (pairs.isEmpty()) return url
            val hashIndex = url.indexOf('#')
            val origin = if (hashIndex >= 0) url.substring(0, hashIndex) else url
            val fragment = if (hashIndex >= 0) url.substring(hashIndex) else ""
            val separator = if (origin.contains("?")) "&" else "?"
            return origin + separator + pairs.joinToString("&") + fragment
        }

        /**
         * Inserts `fs_ctx=<opaque>` into the URL. Inserts `fs_ctx` before any existing fragment
         * (hash part).
         * - Returns unchanged if context is null or empty.
         * - Uses `&` separator if a query already exists, `?` otherwise.
         * - The context string is appended without encoding.
         */
        private fun appendContext(
            url: String,
            fsCtx: String?,
        ): String {
            // An empty context adds nothing, not a bare "fs_ctx=".
            if (fsCtx.isNullOrEmpty()) return url
            val hashIndex = url.indexOf('#')
            val origin =
                if (hashIndex >= 0) {
                    url.substring(0, hashIndex)
                } else {
                    url
                }
            val fragment =
                if (hashIndex >= 0) {
                    url.substring(hashIndex)
                } else {
                    ""
                }
            val separator = if (origin.contains("?")) "&" else "?"
            return "$origin${separator}${ReservedKeys.CONTEXT_PARAM}=$fsCtx$fragment"
        }
    }

    /** Raw values for the template's VALUE slots; the template escapes them when rendering. */
    private fun valueForKey(
        studyPublicId: String,
        sourceUserId: String?,
        sourceId: String?,
        name: String,
    ): String? {
        return when (name) {
            "STUDY_PUBLIC_ID" -> studyPublicId
            "SOURCE_USER_ID" -> sourceUserId
            "SOURCE_ID" -> sourceId
            else -> null
        }
    }
}
