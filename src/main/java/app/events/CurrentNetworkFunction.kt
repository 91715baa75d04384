package app.events

/** Adapts a [NetworkMonitor] to the simple current-network function used by
 * [Reporter].
 */
internal class CurrentNetworkFunction(private val monitor: NetworkMonitor) : () -> ReportNetwork {
  /** Returns the monitor's current network. */
  override fun invoke(): ReportNetwork = monitor.platform.currentNetwork().network
}
