package app.events

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Queries the active network and registers a default-network callback that
 * forwards [NetworkSnapshot] changes.
 */
internal class ConnectivityObserver(context: Context) {
  /**
   * The application context is used, so this observer never holds the caller's context.
   */
  private val connectivityManager =
    context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
  private var callback: NetworkChangeCallback? = null

  /** Returns the network selected by the platform active-network API. */
  fun currentNetwork(): NetworkSnapshot = connectivityManager.activeNetwork
    ?.let { network ->
      connectivityManager.getNetworkCapabilities(network)?.let { capabilities ->
        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
          !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        ) {
          // A network that has internet capability but is not validated still reports offline.
          NetworkSnapshot(ReportNetwork.OFFLINE, connected = false)
        } else {
          NetworkSnapshot(
            network = when {
              // Wi-Fi is checked before cellular, so a network with both transports reports WIFI.
              capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> ReportNetwork.WIFI
              capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> ReportNetwork.CELLULAR
              else -> ReportNetwork.UNKNOWN
            },
            connected = true,
          )
        }
      } ?: NetworkSnapshot(ReportNetwork.UNKNOWN, connected = false)
    } ?: NetworkSnapshot(ReportNetwork.OFFLINE, connected = false)

  /** Registers for default-network changes when observing is not already active. */
  fun startObserving(onChanged: NetworkChangeListener) {
    if (callback != null) return
    val networkCallback = NetworkChangeCallback(onChanged)
    connectivityManager.registerDefaultNetworkCallback(networkCallback)
    // Stored only after registration returns, so a failed register leaves observing inactive and
    // callable again.
    callback = networkCallback
  }

  /** Removes the active platform callback, if any. */
  fun stopObserving() {
    val networkCallback = callback ?: return
    // Cleared before unregistering, so a repeated stopObserving returns early.
    callback = null
    connectivityManager.unregisterNetworkCallback(networkCallback)
  }
}
