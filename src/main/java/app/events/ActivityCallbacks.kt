package app.events

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** Forwards every activity's start and stop to [ActivityLifecycleObserver]'s callbacks. */
internal class ActivityCallbacks(
  private val onActivityStarted: () -> Unit,
  private val onActivityStopped: (isChangingConfigurations: Boolean) -> Unit,
) : Application.ActivityLifecycleCallbacks {
  override fun onActivityStarted(activity: Activity) = onActivityStarted()

  override fun onActivityStopped(activity: Activity) = onActivityStopped(activity.isChangingConfigurations)

  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

  override fun onActivityResumed(activity: Activity) {}

  override fun onActivityPaused(activity: Activity) {}

  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

  override fun onActivityDestroyed(activity: Activity) {}
}
