package app.events

/**
 * Represents permanent events from the server. The batch was rejected permanently; [eventIds] are
 * removed and [status] is logged.
 */
internal data class PermanentEvents(
    /**
     * Set of event_id strings that are considered permanent events.
     */
    val eventIds: Set<String>,
    
    /**
     * Status code from the response, if present.
     */
    val status: Int?
) : EventBase() {

    /**
     * Overrides the generated data-class text, so logs show "Permanent(...)" rather than the class
     * name.
     */
    override fun toString(): String = "Permanent(eventIds=$eventIds, status=$status)"
}
