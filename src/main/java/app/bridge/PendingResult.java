/*
 * Holds a Result callback; deliver clears DalsanoActivity.resultCallback and then invokes the
 * callback.
 */
package app.bridge;

import ai.dalsano.sdk.Result;
import ai.dalsano.sdk.internal.DalsanoActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class PendingResult {
    public final Function1<? super Result, Unit> callback;

    public PendingResult(Function1<? super Result, Unit> callback) {
        this.callback = callback;
    }

    public final void deliver(Result result) {
        // Clearing before the invoke means a callback the handler registers is not wiped out
        // afterward.
        DalsanoActivity.resultCallback = null;
        callback.invoke(result);
    }
}
