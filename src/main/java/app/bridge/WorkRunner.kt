package app.bridge

import java.util.concurrent.Executors

class WorkRunner : WorkCallbacks {
    /**
     * Daemon threads, so pending status work never keeps the process alive.
     */
    private val executor = Executors.newFixedThreadPool(4) { r ->
        Thread(r, "dalsano-status").apply { isDaemon = true }
    }

    /**
     * A throw from work becomes onFailure's result; onSuccess is dispatched through MainThread.
     */
    override fun submit(work: () -> Any?, onFailure: (Throwable) -> Any?, onSuccess: (Any?) -> Unit) {
        val task = Runnable {
            val result = try {
                work()
            } catch (e: Throwable) {
                onFailure(e)
            }
            MainThread.runOnMain { onSuccess(result) }
        }

        try {
            executor.execute(task)
        } catch (e: Throwable) {
            // The executor refused the task: hand onFailure's result to onSuccess on the main thread instead.
            MainThread.runOnMain { onSuccess(onFailure(e)) }
        }
    }
}
