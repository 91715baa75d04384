package app.events

/**
 * Outcome of a single upload attempt. The coordinator removes accepted or
 * permanently rejected events from the queue and schedules retries or
 * follow-up flushes accordingly.
 */
internal sealed class UploadResult

/** The batch was accepted; [eventIds] are removed from the local queue. */
internal data class Accepted(val eventIds: Set<String>) : UploadResult()

/** The upload should be retried later without removing queue entries. This is separate from app.audience.Pending despite the name. */
internal data object Pending : UploadResult()

internal typealias EventBase = UploadResult
internal typealias AcceptedResult = Accepted
