package app.audience

import org.json.JSONArray
import org.json.JSONObject

/**
 * Wire-shape serializer for [DeviceFacts]. No validation and no `try` / `catch` around
 * any field: every field has already been picked up by [FactsCollector].
 */
internal class InitMessage(
  private val facts: DeviceFacts,
) {
  /** Emits the JSON payload of the init message (pre-stringify). */
  fun toJson(): JSONObject {
    val payload = JSONObject()
    payload.put("channel_type", "sdk")
    payload.put("install_id", facts.installId)
    // The sdk and bridge versions are fixed literals, not read from the build.
    payload.put("sdk_version", "0.2.0-test")
    payload.put("bridge_version", 1)
    payload.put("platform", "android")

    // `manufacturer` — device manufacturer; omitted when null or empty.
    putIfNotBlank(payload, "manufacturer", facts.manufacturer)

    // `source_id` — host source id.
    putIfNotBlank(payload, "source_id", facts.sourceId)

    // `source_user_id` — host-provided user identity.
    putIfNotBlank(payload, "source_user_id", facts.sourceUserId)

    // `model` — device model.
    putIfNotBlank(payload, "model", facts.model)

    // `form_factor` — smallestScreenWidthDp-bucketed token.
    putIfNotBlank(payload, "form_factor", facts.formFactor)

    // `appearance` — current color scheme.
    putIfNotBlank(payload, "appearance", facts.appearance)

    // `web_view_version` — runtime WebView implementation version.
    putIfNotBlank(payload, "web_view_version", facts.webViewVersion)

    // `locales` — BCP-47 priority-ordered list.
    if (facts.locales.isNotEmpty()) {
      // The JSON array keeps the list's priority order.
      payload.put("locales", JSONArray(facts.locales))
    }

    // `text_size_scale` — omitted on a null / non-positive read.
    facts.textSizeScale?.let { if (it > 0.0) payload.put("text_size_scale", it) }

    // `os` — nested Android OS version.
    val osObj = JSONObject()
    putIfNotBlank(osObj, "version_name", facts.osVersionName)
    facts.osVersionCode?.let { osObj.put("version_code", it) }
    // The `os` object is omitted entirely when neither field is present.
    if (osObj.length() > 0) payload.put("os", osObj)

    // `host_app` — nested host metadata.
    facts.hostApp.let { info ->
      val obj = JSONObject()
      putIfNotBlank(obj, "name", info.name)
      putIfNotBlank(obj, "version_name", info.versionName)
      // Only null is skipped, so a version code of 0 is still written.
      info.versionCode?.let { obj.put("version_code", it) }
      putIfNotBlank(obj, "bundle_id", info.bundleId)
      if (obj.length() > 0) payload.put("host_app", obj)
    }

    // `plugin` — present only when both type and version are non-empty.
    val pluginType = facts.pluginType
    val pluginVersion = facts.pluginVersion
    // If only one of type and version is set, `plugin` is omitted entirely.
    if (!pluginType.isNullOrEmpty() && !pluginVersion.isNullOrEmpty()) {
      payload.put(
        "plugin",
        JSONObject().put("type", pluginType).put("version", pluginVersion),
      )
    }

    // `capabilities` — omitted when neither probe is known.
    val capabilities = JSONObject()
    // false is written as false. Only an unknown (null) probe is left out.
    facts.camera?.let { capabilities.put("camera", it) }
    facts.microphone?.let { capabilities.put("microphone", it) }
    if (capabilities.length() > 0) payload.put("capabilities", capabilities)

    return payload
  }

  // MARK: - Helpers

  private fun putIfNotBlank(obj: JSONObject, key: String, value: String?) {
    // Only null or empty values are skipped. A whitespace-only value such as " " is still written.
    if (!value.isNullOrEmpty()) {
      obj.put(key, value)
    }
  }
}
