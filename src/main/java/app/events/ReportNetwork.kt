package app.events

/** The network a report was made on. */
enum class ReportNetwork { OFFLINE, WIFI, CELLULAR, UNKNOWN }
