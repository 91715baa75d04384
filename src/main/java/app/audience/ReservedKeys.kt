package app.audience

/**
 * SDK-owned query keys the bridge always appends itself.
 *
 * Reservation is enforced in [UrlBuilder.appendQuery]: the builder ignores any custom param whose
 * key is reserved here, so neither `fs_ctx` nor `live` can be spoofed by a link entry. `fs_ctx` is
 * appended by [UrlBuilder.appendContext].
 */
object ReservedKeys {
    /** The query keys that only the SDK owns. Always rejected from link params. */
    val RESERVED: Set<String> = setOf("live", ReservedKeys.CONTEXT_PARAM)

    /** Query key of the opaque context reference. */
    const val CONTEXT_PARAM = "fs_ctx"

    /**
     * Called for each custom param that is dropped because its key is reserved; takes no further
     * action.
     */
    fun check(key: String) {
    }
}
