package app.bridge

import android.os.Handler
import android.os.Looper

/**
 * Shared main-thread dispatch for the SDK surface: posts to the main looper when
 * the handler is non-null AND the caller is off the main looper, otherwise inlines.
 */
internal object MainThread {
    internal val mainHandler: Handler? by lazy { createMainHandler() }

    /**
     * Null where no main looper exists, so runOnMain then runs blocks inline.
     */
    private fun createMainHandler(): Handler? = try {
        Handler(Looper.getMainLooper())
    } catch (_: Throwable) {
        // No main looper available.
        null
    }

    internal fun runOnMain(block: () -> Unit) {
        val handler = mainHandler
        // Posting only when off the main looper keeps on-main calls synchronous.
        if (handler != null && Looper.myLooper() != handler.looper) {
            handler.post { block() }
        } else {
            block()
        }
    }
}
