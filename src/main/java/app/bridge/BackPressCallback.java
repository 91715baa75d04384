/*
 * The callback is registered enabled, and it keeps its press count and last press time on
 * DalsanoActivity, so the count carries over between presses. Before the activity has started and
 * shown its content, any press finishes with Cancelled.
 */
package app.bridge;

import ai.dalsano.sdk.internal.DalsanoActivity;

import androidx.activity.OnBackPressedCallback;

import app.audience.Cancelled;

/**
 * Forwards back presses to the page once it is shown; three presses within two seconds
 * of each other cancel instead.
 */
public final class BackPressCallback extends OnBackPressedCallback {
    public final DalsanoActivity activity;

    public BackPressCallback(DalsanoActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public final void handleOnBackPressed() {
        if (activity.started && activity.contentShown) {
            long now = activity.elapsedClock.invoke().longValue();
            // The gap is measured from the previous press, not the first: presses 1500 ms apart
            // keep counting up, while a press 2500 ms after the last resets the count to 1.
            activity.backPressCount = now - activity.lastBackPressMillis <= 2000 ? activity.backPressCount + 1 : 1;
            activity.lastBackPressMillis = now;
            if (activity.backPressCount >= 3) {
                activity.finishWithEvent(Cancelled.INSTANCE);
                return;
            }
            activity.webHost.dispatchBackPressed();
            return;
        }
        activity.finishWithEvent(Cancelled.INSTANCE);
    }
}
