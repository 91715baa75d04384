package app.events

import java.util.UUID

/**
 * By default, time comes from the wall clock and each event id is a random UUID string.
 */
internal class Reporter(
    sequenceStore: SequenceStore,
    queue: ReportQueue,
    networkProvider: CurrentNetworkFunction,
    configIdProvider: () -> String?,
    logSink: ReportLogger,
    clock: Clock = WallClock,
    eventIdProvider: () -> String = { UUID.randomUUID().toString() },
)
