package app.events

/** Backgrounded callback that schedules the same flush entry point used by timers. */
internal class FlushOnBackground(private val coordinator: ReportingCoordinator) : () -> Unit {
  override fun invoke() {
    // A closed coordinator posts nothing. The flush runs on the scheduler, not here.
    val closed = synchronized(coordinator) { coordinator.closed }
    if (!closed) coordinator.scheduler.post(AttemptFlush(coordinator))
  }
}
