/*
 * Runs transport work on its own single daemon thread. submit returns false when the executor
 * rejects the task, such as after shutdown.
 */
package app.events

import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

internal class TransportExecutor {

    val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "emberkit-reporting-transport").apply { isDaemon = true }
    }

    fun submit(action: () -> Unit): Boolean {
        return try {
            executor.execute { action() }
            true
        } catch (_: RejectedExecutionException) {
            false
        }
    }
}
