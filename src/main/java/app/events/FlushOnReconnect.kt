package app.events

/** Reconnect callback that requests another flush through the scheduler queue. */
internal class FlushOnReconnect(private val coordinator: ReportingCoordinator) : () -> Unit {
  override fun invoke() {
    // closed is read under the coordinator lock. The flush itself runs later on the scheduler.
    val closed = synchronized(coordinator) { coordinator.closed }
    if (!closed) coordinator.scheduler.post(AttemptFlush(coordinator))
  }
}
