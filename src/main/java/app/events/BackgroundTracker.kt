package app.events

import android.content.Context

/**
 * Tracks when the app enters and leaves the backgrounded state, invoking a
 * callback whenever the visible-activity count drops to zero. Thread-safe;
 * [startTracking] may be called repeatedly to replace the callback.
 */
internal class BackgroundTracker(context: Context) {
  private val platform = ActivityLifecycleObserver(context)
  private var onBackground: FlushOnBackground? = null
  private var count = 0

  /** Starts counting app activities and stores the callback invoked on background. */
  fun startTracking(onBackground: FlushOnBackground) {
    synchronized(this) {
      this.onBackground = onBackground
      // Replacing the callback also restarts the count from zero.
      count = 0
    }
    platform.startObserving(
      onActivityStarted = { synchronized(this) { count += 1 } },
      onActivityStopped = { isChangingConfigurations -> onActivityStopped(isChangingConfigurations) },
    )
  }

  /** Stops activity observation and clears tracker state. */
  fun stopTracking() {
    platform.stopObserving()
    synchronized(this) {
      onBackground = null
      count = 0
    }
  }

  private fun onActivityStopped(isChangingConfigurations: Boolean) {
    // The callback runs outside the lock.
    val callback = synchronized(this) {
      // Clamped so a stop without a counted start never makes the count negative.
      count = (count - 1).coerceAtLeast(0)
      // A configuration change stops and restarts an activity, so it does not count as going to
      // the background.
      if (count == 0 && !isChangingConfigurations) onBackground else null
    }
    callback?.invoke()
  }
}
