/*
 * Forwards connectivity callbacks to one parameterless handler. A network becoming available,
 * being lost or changing capabilities each invokes onChange, and nothing is passed on to say which
 * event or network fired.
 */
package app.events

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

internal typealias NetworkChangeListener = () -> Unit

internal class NetworkChangeCallback(private val onChange: () -> Unit) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        onChange()
    }

    override fun onLost(network: Network) {
        onChange()
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        onChange()
    }
}
