package app.events

/** Where [Reporter] reads the time of a report. */
internal fun interface Clock {
    fun nowMillis(): Long
}

internal object WallClock : Clock {
    override fun nowMillis(): Long = System.currentTimeMillis()
}
