package app.audience

import java.lang.reflect.Method

/**
 * Gates a one-time reveal: [reveal] runs its callback once, right away when the delay is `0`,
 * otherwise after the delay on the reveal timer.
 */
internal class SessionState {
    private val schedule = SCHEDULE
    private val delayMillis: Long = 0L.coerceIn(0L, 5000L)

    private var revealed = false
    private var pending: TimerHandle? = null

    @Synchronized
    fun reveal(onReveal: Runnable) {
        // A reveal that has already run or is already scheduled turns later calls into no-ops, so
        // the callback runs at most once.
        if (revealed || pending != null) return
        if (delayMillis == 0L) {
            revealed = true
            onReveal.run()
            return
        }
        pending = schedule.schedule(delayMillis, Runnable { runOnce(onReveal) })
    }

    private fun runOnce(onReveal: Runnable) {
        // The flag is set under the lock, but the callback runs after the lock is released.
        synchronized(this) {
            if (revealed) return
            revealed = true
        }
        onReveal.run()
    }

    companion object {
        /**
         * The reveal timer. Posts to a main-looper `android.os.Handler` looked up by reflection;
         * where that fails, a daemon thread sleeps for the delay and then runs the work.
         */
        private val SCHEDULE: Timer = Timer { millis, work ->
            try {
                val handlerClass = Class.forName("android.os.Handler")
                val looperClass = Class.forName("android.os.Looper")
                // Any reflection failure, including running without android.os, falls through to
                // the thread path below.
                val mainLooper = looperClass.getMethod("getMainLooper").invoke(null)
                val handler =
                    handlerClass.getConstructor(looperClass).newInstance(mainLooper)
                val post: Method =
                    handlerClass.getMethod("postDelayed", Runnable::class.java, Long::class.javaPrimitiveType)
                val remove: Method =
                    handlerClass.getMethod("removeCallbacks", Runnable::class.java)
                post.invoke(handler, work, millis)
                // Cancelling removes the same Runnable instance that was posted.
                TimerHandle { remove.invoke(handler, work) }
            } catch (e: Throwable) {
                // No usable android.os: run the work on a daemon thread after the delay.
                val thread = Thread {
                    try {
                        Thread.sleep(millis)
                        work.run()
                    } catch (_: InterruptedException) {
                    }
                }
                thread.isDaemon = true
                thread.start()
                // An interrupt during the sleep ends the thread without running the work.
                TimerHandle { thread.interrupt() }
            }
        }
    }
}
