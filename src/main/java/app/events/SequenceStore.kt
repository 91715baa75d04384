package app.events

/** Hands out report sequence numbers, kept in the identity preferences so they rise across restarts. */
internal class SequenceStore(private val backing: IdentityStore) {

    @Synchronized
    fun next(): Long {
        val next = backing.prefs.getLong("reportSequence", 0L) + 1
        backing.prefs.edit().putLong("reportSequence", next).commit()
        return next
    }
}
