package app.audience

import android.os.Handler
import android.os.Looper

/** The page-load timeout: [arm] runs its block on the main thread after [timeoutMillis] unless cancelled. */
internal class RequestTimeout(private val timeoutMillis: Long = 30_000L) {
    private val handler = Handler(Looper.getMainLooper())
    private var armed: Runnable? = null

    fun arm(onTimeout: () -> Unit) {
        cancel()
        val task = Runnable {
            armed = null
            onTimeout()
        }
        armed = task
        handler.postDelayed(task, timeoutMillis)
    }

    fun cancel() {
        armed?.let { handler.removeCallbacks(it) }
        armed = null
    }
}
