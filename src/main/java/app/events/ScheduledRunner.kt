/*
 * Runs reporting tasks on a single daemon thread, so posted and delayed actions never run at the
 * same time as each other.
 */
package app.events

import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit

internal class ScheduledRunner {

    val executor = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "emberkit-reporting").apply { isDaemon = true }
    }

    fun post(action: () -> Unit) {
        try {
            // After shutdown the task is dropped silently.
            executor.execute { action() }
        } catch (_: RejectedExecutionException) {
        }
    }

    fun schedule(delayMs: Long, action: () -> Unit): ScopedCancellable {
        return try {
            val future = executor.schedule({ action() }, delayMs, TimeUnit.MILLISECONDS)
            ScopedCancellable { future.cancel(false) }
        } catch (_: RejectedExecutionException) {
            ScopedCancellable { }
        }
    }
}
