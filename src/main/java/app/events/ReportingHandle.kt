package app.events

import org.json.JSONObject

/**
 * Public handle returned by [ReportingFactory]. Adds no methods of its own;
 * callers hold it as a [Presentable] instead of reaching into the internal
 * [ReportingCoordinator].
 */
class ReportingHandle internal constructor(
  internal val coordinator: ReportingCoordinator,
  dimensionProvider: () -> JSONObject,
) : Presentable
