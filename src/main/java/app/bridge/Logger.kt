package app.bridge

import android.os.Debug
import android.util.Log

object Logger {
    /**
     * The SDK-wide diagnostics sink. Its implementation is [log] (the
     * `Log.w("Dalsano", …)` + debug/debuggable guard).
     */
    internal val logSink: Bridge = Bridge { message -> log(message) }

    fun log(message: String) {
        // Only logs when the app is debuggable or a debugger is attached.
        if (AppDebug.debuggable || Debug.isDebuggerConnected()) {
            Log.w("Dalsano", message)
        }
    }
}
