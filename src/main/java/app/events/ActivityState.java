/*
 * Decides whether an activity counts as visible. It first rules out finishing or destroyed
 * activities, then accepts either an AndroidX lifecycle at STARTED or later, or a decor view
 * attached to a window.
 */
package app.events;

import android.app.Activity;
import android.view.View;
import android.view.Window;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

/** True when the activity is not finishing and is either started or attached to a window. */
public abstract class ActivityState {
    public static final boolean isActivityVisible(Activity activity) {
        // Finishing or destroyed overrides both later checks, so a finishing activity with an
        // attached window still reports false.
        if (activity.isFinishing() || activity.isDestroyed()) return false;
        boolean lifecycleStarted = false;
        // Activities that are not LifecycleOwners skip this check and rely on window attachment
        // alone.
        if (activity instanceof LifecycleOwner) {
            Lifecycle lifecycle = ((LifecycleOwner) activity).getLifecycle();
            if (lifecycle != null) {
                Lifecycle.State state = lifecycle.getCurrentState();
                // STARTED and RESUMED pass; CREATED, as after onStop, does not, though an attached
                // window can still make the result true.
                if (state != null && state.isAtLeast(Lifecycle.State.STARTED)) {
                    lifecycleStarted = true;
                }
            }
        }

        boolean windowAttached = false;
        Window window = activity.getWindow();
        if (window != null) {
            View decorView = window.getDecorView();
            if (decorView != null && decorView.isAttachedToWindow()) {
                windowAttached = true;
            }
        }

        return lifecycleStarted || windowAttached;
    }
}
