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
     * A throw from work becomes fallback's result; deliver is dispatched through MainThread.
     */
    override fun submit(work: () -> Any?, fallback: (Throwable) -> Any?, deliver: (Any?) -> Unit) {
        val task = Runnable {
            val result = try {
                work()
            } catch (e: Throwable) {
                fallback(e)
            }
            MainThread.runOnMain { deliver(result) }
        }

        try {
            executor.execute(task)
        } catch (e: Throwable) {
            // The executor refused the task: deliver the fallback result on the main thread instead.
            MainThread.runOnMain { deliver(fallback(e)) }
        }
    }
}
