package app.events

import android.content.Context

/**
 * Monitors network connectivity and triggers reconnect callback.
 */
internal class NetworkMonitor(context: Context) {
    internal val platform = ConnectivityObserver(context)
    private var onReconnect: FlushOnReconnect? = null
    private var connected = false

    /**
     * Set the callback to invoke on reconnect.
     */
    fun setOnReconnect(onReconnect: FlushOnReconnect?) {
        synchronized(this) {
            this.onReconnect = onReconnect
            // Initialize state
            connected = platform.currentNetwork().connected
        }
        // Observing starts only after the baseline state is read, so the first change compares
        // against real connectivity. A null callback stops observing.
        if (onReconnect == null) platform.stopObserving() else platform.startObserving(::networkChanged)
    }

    /**
     * Updates the connection state and invokes the callback when going from offline to online.
     */
    private fun networkChanged() {
        // The callback is captured under the lock but invoked after it is released, so a slow or
        // re-entrant callback cannot block network updates.
        val cb: FlushOnReconnect?
        synchronized(this) {
            val network = platform.currentNetwork()
            val wasOffline = !connected
            connected = network.connected
            // Fires only on an offline-to-online transition, never on online-to-online changes.
            cb = if (wasOffline && network.connected) onReconnect else null
        }
        cb?.invoke()
    }
}
