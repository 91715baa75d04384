/*
 * Registers Application-wide activity lifecycle callbacks and forwards start and stop events to
 * two caller-supplied lambdas. Registering and unregistering always run on the main thread, so the
 * callbacks field is only touched there. If built from an Activity, it holds that Activity weakly.
 * When registration happens, it reports one extra start for that Activity if ActivityState says it
 * is visible.
 */
package app.events

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference

/**
 * Observes app-wide Activity "started" state by registering Application lifecycle
 * callbacks, marshalled onto the main thread.
 */
internal class ActivityLifecycleObserver(context: Context) {
  private val application = requireNotNull(context.applicationContext as? Application)
  /**
   * Null when the context is not an Activity. The weak reference lets that Activity be collected
   * while the observer lives on.
   */
  private val activityRef = (context as? Activity)?.let { WeakReference(it) }
  private val mainHandler = Handler(Looper.getMainLooper())
  private var activityCallbacks: ActivityCallbacks? = null

  /** Registers start/stop callbacks for the Application activity lifecycle. */
  fun startObserving(onActivityStarted: () -> Unit, onActivityStopped: (isChangingConfigurations: Boolean) -> Unit) {
    runOnMainThread { registerCallbacks(onActivityStarted, onActivityStopped) }
  }

  /** Unregisters the active Application activity callbacks, if any. */
  fun stopObserving() {
    runOnMainThread { unregisterCallbacks() }
  }

  private fun runOnMainThread(block: () -> Unit) {
    if (Looper.getMainLooper().thread == Thread.currentThread()) {
      block()
    } else {
      // Posted blocks run in FIFO order on the main looper, so a stop requested after a start from
      // the same thread is applied after it.
      mainHandler.post { block() }
    }
  }

  private fun registerCallbacks(onActivityStarted: () -> Unit, onActivityStopped: (isChangingConfigurations: Boolean) -> Unit) {
    // A repeated start is ignored, and the lambdas from the first registration stay in effect.
    if (activityCallbacks != null) return
    val callbacks = ActivityCallbacks(
      onActivityStarted = onActivityStarted,
      onActivityStopped = onActivityStopped,
    )
    application.registerActivityLifecycleCallbacks(callbacks)
    activityCallbacks = callbacks

    val initiatingActivity = activityRef?.get()
    // Cleared so the synthetic start below fires at most once, even across stop and restart.
    activityRef?.clear()
    if (initiatingActivity != null && ActivityState.isActivityVisible(initiatingActivity)) {
      onActivityStarted()
    }
  }

  private fun unregisterCallbacks() {
    val callbacks = activityCallbacks ?: return
    // The field is cleared before unregistering, so a second stop returns early at the line above.
    activityCallbacks = null
    application.unregisterActivityLifecycleCallbacks(callbacks)
  }
}
