/*
 * Assembles the reporting stack and returns it wrapped in a ReportingHandle. One ReportLogger and
 * one ReportQueue are shared by the Reporter and the coordinator. One NetworkMonitor serves both
 * the Reporter's network lookup and the coordinator's reconnect trigger. Nothing here calls start
 * on the coordinator.
 */
package app.events

import android.content.Context
import app.audience.HttpClient
import org.json.JSONObject

/** Returns the default reporting scope for [configuration], which is empty. */
internal fun defaultScope(
  configuration: ReportingConfig,
): String = ""

/**
 * Builds the concrete Reporting chain and returns the public [ReportingHandle].
 */
internal object ReportingFactory {
  /** Builds and wires every internal reporting collaborator for [configuration]. */
  fun createReporting(
    context: Context,
    configuration: ReportingConfig,
    dimensionProvider: () -> JSONObject,
  ): ReportingHandle {
    val logSink = ReportLogger()
    // The queue scope comes from both the endpoint and the API key, so different endpoint and key
    // pairs get separate queues.
    val queue = ReportQueue(
      context = context.applicationContext,
      scope = Hashing.fingerprint(configuration.endpoint, configuration.apiKey),
      logSink = logSink,
    )
    val networkMonitor = NetworkMonitor(context.applicationContext)
    // configIdProvider always yields the empty string returned by defaultScope, whatever the
    // configuration.
    val reporter =
      Reporter(
        sequenceStore = SequenceStore(
          IdentityStore(
            context = context.applicationContext,
            installId = configuration.installId,
          ),
        ),
        queue = queue,
        networkProvider = CurrentNetworkFunction(networkMonitor),
        configIdProvider = { defaultScope(configuration) },
        logSink = logSink,
        sessionMessage = dimensionProvider,
      )
    // Uses default elapsed time based on System.nanoTime, and fresh scheduler, executor and
    // random-source instances for each call.
    val coordinator =
      ReportingCoordinator(
        reportingClient = reporter,
        queue = queue,
        sender = ReportUploader(HttpClient(), configuration.endpoint, configuration.apiKey),
        scheduler = ScheduledRunner(),
        transportExecutor = TransportExecutor(),
        networkMonitor = networkMonitor,
        lifecycleMonitor = BackgroundTracker(context),
        jitter = RandomSource(),
        logSink = logSink,
      )
    return ReportingHandle(coordinator, dimensionProvider)
  }
}
