/*
 * Formats reporting lifecycle messages as lazy lambdas and hands them to an emit sink. The default
 * sink builds and logs the string only when the app is debuggable or a debugger is attached.
 */
package app.events

import android.os.Debug
import android.util.Log
import app.bridge.AppDebug

internal class ReportLogger(
    private val emit: ((() -> String) -> Unit) = { message -> log(message) },
) {
    fun logDropped(count: Int, status: Int?) {
        // A null status is printed as oversized.
        emit { "[reporting] permanently dropped count=$count status=${status ?: "oversized"}" }
    }

    fun logRetry(delayMs: Long) {
        emit { "[reporting] retry scheduled delay_ms=$delayMs" }
    }

    fun logRecovered() {
        emit { "[reporting] queue recovered from corruption" }
    }

    fun logStorageFailure() {
        emit { "[reporting] storage failed" }
    }

    private companion object {
        fun log(message: () -> String) {
            if (AppDebug.debuggable || Debug.isDebuggerConnected()) Log.i("Emberkit", message())
        }
    }
}
