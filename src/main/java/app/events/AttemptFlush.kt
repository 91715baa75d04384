package app.events

/** Scheduled-runner task that performs one coordinator flush attempt. */
internal class AttemptFlush(private val coordinator: ReportingCoordinator) : () -> Unit {
  /**
   * Runs as a scheduler task, like the coordinator's timers and result handling.
   */
  override fun invoke() = coordinator.attemptFlush()
}
