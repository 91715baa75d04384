/*
 * Collects device and host-app facts into a DeviceFacts value. collectFacts takes one
 * Configuration snapshot, derives night mode and locale tags from it, and passes them to
 * buildFacts, which adds package metadata, OS and build values, the WebView version, form factor,
 * font scale and camera or microphone features. collectSessionFacts starts from an earlier
 * DeviceFacts and copies it with fresh source ids, appearance, locales, form factor, text scale
 * and plugin fields, keeping all other fields. Both paths share formFactorOf, so the phone or
 * tablet rule stays the same.
 */
package app.audience

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import androidx.webkit.WebViewCompat

/**
 * Produces a typed [DeviceFacts].
 */
internal object FactsCollector {
  /**
   * Returns the object itself, so callers reach the same single instance either way.
   */
  val instance: FactsCollector get() = this

  fun collectFacts(
    context: Context,
    installId: String,
    sourceUserId: String?,
    sourceId: String?,
  ): DeviceFacts {
    // One Configuration snapshot per call.
    val config = context.resources.configuration
    // Only UI_MODE_NIGHT_YES counts as dark; UI_MODE_NIGHT_NO and an undefined night mode both end
    // up as "light".
    val isNight = (config.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    // Enumerate the app's locale list. Priority-ordered BCP-47 tags straight from Android.
    val localeTags = ArrayList<String>().apply {
      for (i in 0 until config.locales.size()) add(config.locales[i].toLanguageTag())
    }
    val appearance = if (isNight) "dark" else "light"
    return buildFacts(
      context, config, installId, sourceUserId, sourceId, localeTags, appearance,
    )
  }

  /**
   * Reuses the session-invariant part of [staticFacts] and re-reads the session-volatile
   * fields (appearance / locales / formFactor / textSizeScale) from the current
   * configuration.
   */
  fun collectSessionFacts(
    context: Context,
    staticFacts: DeviceFacts,
    sourceUserId: String?,
    sourceId: String?,
  ): DeviceFacts {
    val config = context.resources.configuration
    val isNight = (config.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    val localeTags = ArrayList<String>().apply {
      for (i in 0 until config.locales.size()) add(config.locales[i].toLanguageTag())
    }
    val formFactor = formFactorOf(config)
    val appearance = if (isNight) "dark" else "light"
    // The float is widened, not rounded, so a fontScale of 1.15f becomes about 1.1499999762.
    val textSizeScale = config.fontScale.toDouble()
    // The copy keeps installId, hostApp, OS fields, WebView version, manufacturer, model, camera
    // and microphone from staticFacts; the source ids are replaced even when the new values are
    // null.
    return staticFacts.copy(
      sourceUserId = sourceUserId,
      sourceId = sourceId,
      formFactor = formFactor,
      appearance = appearance,
      locales = localeTags,
      textSizeScale = textSizeScale,
      pluginType = SdkConstants.PLUGIN_TYPE,
      pluginVersion = SdkConstants.PLUGIN_VERSION,
    )
  }

  /**
   * Appearance and locales are taken as passed rather than read from config, so each caller
   * decides them.
   */
  internal fun buildFacts(
    context: Context,
    config: Configuration,
    installId: String,
    sourceUserId: String?,
    sourceId: String?,
    locales: List<String>,
    appearance: String?,
    webViewVersionProvider: (Context) -> String? = ::readWebViewVersion,
  ): DeviceFacts {
    val pm = context.packageManager
    val pkg = context.packageName
    // A failed lookup leaves packageInfo null, so versionName and versionCode become null while
    // the package name is still reported.
    val packageInfo = try {
      pm.getPackageInfo(pkg, 0)
    } catch (_: Throwable) {
      null
    }
    val appLabel = try {
      context.applicationInfo.loadLabel(pm).toString()
    } catch (_: Throwable) {
      null
    }
    // Keep only the low 32 bits of the long version code.
    val versionCode = when {
      packageInfo == null -> null
      // Masking to 32 bits drops the high part: 0x1_0000_0005 gives 5, and 0xFFFFFFFF becomes -1
      // after toInt.
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ->
        (packageInfo.longVersionCode and 0xFFFFFFFFL).toInt()
      else -> @Suppress("DEPRECATION") packageInfo.versionCode
    }
    val hostApp = HostAppInfo(
      appLabel, packageInfo?.versionName, versionCode, pkg,
    )

    // `os.version_name` / `os.version_code` — Build.VERSION.RELEASE / Build.VERSION.SDK_INT.
    val osVersionName = Build.VERSION.RELEASE
    val osVersionCode = Build.VERSION.SDK_INT

    // `web_view_version` — read through the provider; a failure leaves it null.
    val webViewVersion = try {
      webViewVersionProvider(context)
    } catch (_: Throwable) {
      null
    }

    // `manufacturer` / `model` — Build.MANUFACTURER / Build.MODEL.
    val manufacturer = Build.MANUFACTURER
    val model = Build.MODEL

    // `form_factor` — smallestScreenWidthDp-bucketed.
    val formFactor = formFactorOf(config)

    // `text_size_scale` — fontScale.
    val textSizeScale = config.fontScale.toDouble()

    // `capabilities` — camera and microphone hardware features.
    val camera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    // Both checks depend only on the package manager, so they do not change with configuration.
    val microphone = pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)

    return DeviceFacts(
      installId = installId,
      sourceUserId = sourceUserId,
      sourceId = sourceId,
      hostApp = hostApp,
      osVersionName = osVersionName,
      osVersionCode = osVersionCode,
      webViewVersion = webViewVersion,
      manufacturer = manufacturer,
      model = model,
      formFactor = formFactor,
      appearance = appearance,
      locales = locales,
      textSizeScale = textSizeScale,
      camera = camera,
      microphone = microphone,
      pluginType = SdkConstants.PLUGIN_TYPE,
      pluginVersion = SdkConstants.PLUGIN_VERSION,
    )
  }

  /** Buckets the smallest screen width into the `form_factor` token. */
  private fun formFactorOf(config: Configuration): String {
    val width = config.smallestScreenWidthDp
    val deviceClass = when {
      // An undefined width of 0 or less counts as a phone; 500 gives "phone" and 600 gives
      // "tablet".
      width <= 0 -> DeviceClass.PHONE_CLASS
      width <= 500 -> DeviceClass.PHONE_CLASS
      else -> DeviceClass.TABLET_CLASS
    }
    return when (deviceClass) {
      DeviceClass.PHONE_CLASS -> "phone"
      DeviceClass.TABLET_CLASS -> "tablet"
    }
  }

  /**
   * Yields null when no current WebView package is found.
   */
  private fun readWebViewVersion(context: Context): String? =
    WebViewCompat.getCurrentWebViewPackage(context)?.versionName
}
