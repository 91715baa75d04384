package app.audience

/** The host app's label, version and package name. */
data class HostAppInfo(
    val name: String?,
    val versionName: String?,
    val versionCode: Int?,
    val bundleId: String?,
)
