package app.bridge

import android.content.Context
import android.content.pm.ApplicationInfo

/**
 * Whether the host application is compiled with [ApplicationInfo.FLAG_DEBUGGABLE].
 *
 * Backs the [Logger] release-build suppression check.
 */
internal object AppDebug {
    @Volatile
    var debuggable: Boolean = false
        private set

    /**
     * Until this runs, debuggable stays false, so only an attached debugger enables logging.
     */
    fun refreshDebuggable(context: Context) {
        debuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }
}
