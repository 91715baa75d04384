/*
 * Sequences uploads of the persisted report queue. start wires reconnect and background flush
 * triggers, then posts a session report and the first flush onto the scheduler. Each attempt takes
 * up to 100 events and uploads them on the transport executor. The result is posted back to the
 * scheduler, where accepted or permanently rejected ids are removed and the queue is checked
 * again. Only one upload is in flight at a time, and calls made meanwhile set flushRequested.
 * Storage failures, refused submits and Pending results schedule a jittered backoff retry. Only
 * closed is read under the lock.
 */
package app.events

/** Owns Reporting runtime policy, timers, and flush sequencing. */
internal class ReportingCoordinator(
  private val reportingClient: Reporter,
  private val queue: ReportQueue,
  private val sender: ReportUploader,
  val scheduler: ScheduledRunner,
  val transportExecutor: TransportExecutor,
  private val networkMonitor: NetworkMonitor,
  private val lifecycleMonitor: BackgroundTracker,
  private val jitter: RandomSource,
  private val logSink: ReportLogger,
  private val elapsedRealtimeMs: () -> Long = { System.nanoTime() / 1_000_000 },
) {
  private var started = false
  var closed = false
  private var flushing = false
  private var flushRequested = false
  private var firstEventTimeMs: Long? = null
  private var retryCount = 0
  private var flushTimer: ScopedCancellable? = null
  private var retryTimer: ScopedCancellable? = null

  /** Starts monitors and schedules an initial flush attempt once per coordinator. */
  fun start() {
    synchronized(this) {
      if (started || closed) return
      started = true
    }
    networkMonitor.setOnReconnect(FlushOnReconnect(this))
    // Closed is checked again after each registration, so a close that lands mid-start releases
    // the monitors at once.
    if (tearDownIfClosed()) return
    lifecycleMonitor.startTracking(FlushOnBackground(this))
    if (tearDownIfClosed()) return
    // The session report is queued on the scheduler, ahead of the first flush.
    scheduler.post {
      reportingClient.reportSession()
      tryFlush()
    }
  }

  private fun tearDownIfClosed(): Boolean {
    val isClosed = synchronized(this) { closed }
    if (!isClosed) return false
    release()
    return true
  }

  /** Releases the network and lifecycle monitor callbacks. */
  fun release() {
    networkMonitor.setOnReconnect(null)

    lifecycleMonitor.stopTracking()
  }

  private fun tryFlush() {
    // Only used to test whether the queue is non-empty; a read failure goes to the retry backoff.
    val peek = runCatching { queue.takeBatch(1) }
    if (peek.isFailure) logSink.logStorageFailure()
    if (peek.isSuccess) {
      if (peek.getOrThrow().isNotEmpty()) {
        if (firstEventTimeMs == null) {
          firstEventTimeMs = elapsedRealtimeMs()
          scheduleFlushTimer()
        }
        attemptFlush()
      }
    } else {
      scheduleRetry()
    }
  }

  private fun scheduleFlushTimer() {
    if (flushTimer != null) return
    val firstEventTime = firstEventTimeMs ?: return
    val elapsed = elapsedRealtimeMs() - firstEventTime
    // The deadline is 45 s after the first event. For example, elapsed 10_000 gives a delay of
    // 35_000, and elapsed 60_000 is clamped to 0.
    val delay = (45_000L - elapsed).coerceAtLeast(0)
    flushTimer = scheduler.schedule(delay) { onFlushTimerFired() }
  }

  private fun onFlushTimerFired() {
    flushTimer = null
    attemptFlush()
  }

  private fun onRetryTimerFired() {
    retryTimer = null
    attemptFlush()
  }

  fun attemptFlush() {
    // Re-entry while an upload is in flight only records that another pass is wanted;
    // handleSendResult consumes the flag.
    if (flushing) {
      flushRequested = true
      return
    }
    flushTimer?.cancel()
    flushTimer = null
    retryTimer?.cancel()
    retryTimer = null

    val batch = runCatching { queue.takeBatch(100) }
    if (batch.isFailure) logSink.logStorageFailure()
    if (batch.isSuccess) {
      val events = batch.getOrThrow()
      // An empty queue resets timers, the first-event anchor and the backoff level.
      if (events.isEmpty()) {
        flushTimer?.cancel()
        flushTimer = null
        retryTimer?.cancel()
        retryTimer = null
        firstEventTimeMs = null
        retryCount = 0
        flushRequested = false
        return
      }

      flushing = true
      val submitted = transportExecutor.submit {
        val upload = runCatching { sender.upload(events) }
        // Any exception from the upload is treated as Pending, so it is retried and nothing is
        // removed.
        val result = if (upload.isFailure) Pending else upload.getOrThrow()
        // The result is handed back to the scheduler, so handleSendResult runs there and not on
        // the transport thread.
        scheduler.post { handleSendResult(result) }
      }
      // A refused submit releases the in-flight guard; a retry follows only while the coordinator
      // is open.
      if (!submitted) {
        flushing = false
        if (!synchronized(this) { closed }) scheduleRetry()
      }
    } else {
      scheduleRetry()
    }
  }

  private fun continueFlush() {
    val next = runCatching { queue.takeBatch(1) }
    if (next.isFailure) logSink.logStorageFailure()
    if (next.isSuccess) {
      if (next.getOrThrow().isEmpty()) {
        flushTimer?.cancel()
        flushTimer = null
        retryTimer?.cancel()
        retryTimer = null
        firstEventTimeMs = null
        retryCount = 0
        flushRequested = false
      } else {
        attemptFlush()
      }
    } else {
      scheduleRetry()
    }
  }

  private fun scheduleRetry() {
    val caps = longArrayOf(5_000, 10_000, 20_000, 40_000, 80_000, 160_000, 300_000)
    // The backoff level is clamped to the last cap. retryCount 0 gives a 5_000 ceiling, 3 gives
    // 40_000, and 6 or more stays at 300_000.
    val cap = caps[retryCount.coerceAtMost(caps.lastIndex)]
    retryCount += 1
    // The upper bound is exclusive, so the delay is uniform in 0..cap inclusive (full jitter).
    val delay = jitter.random.nextLong(0, cap + 1)
    logSink.logRetry(delay)
    retryTimer = scheduler.schedule(delay) { onRetryTimerFired() }
  }

  private fun handleSendResult(result: UploadResult) {
    // The guard is cleared before the closed check, so it never stays set after a result arrives.
    flushing = false
    val isClosed = synchronized(this) { closed }
    if (isClosed) return

    // The flag is consumed for every result, but it only changes behavior for Pending. Accepted
    // and permanent outcomes re-check the queue through continueFlush anyway.
    val followUp = flushRequested
    flushRequested = false

    when (result) {
      is Accepted -> {
        val remove = runCatching { queue.removeReports(result.eventIds) }
        if (remove.isFailure) logSink.logStorageFailure()
        // When removal fails, the same events stay queued and are re-sent after the backoff.
        if (remove.isFailure) scheduleRetry() else {
          retryCount = 0
          continueFlush()
        }
      }

      is PermanentEvents -> {
        val remove = runCatching { queue.removeReports(result.eventIds) }
        if (remove.isFailure) logSink.logStorageFailure()
        if (remove.isFailure) {
          scheduleRetry()
        } else {
          logSink.logDropped(result.eventIds.size, result.status)
          retryCount = 0
          continueFlush()
        }
      }

      Pending -> {
        // A flush requested during the upload skips the backoff and tries again immediately.
        if (followUp) attemptFlush() else scheduleRetry()
      }
    }
  }
}
