/*
 * Immutable setup values: API key, application Context, identity ids and an optional API host
 * override.
 */
package app.bridge

import android.content.Context

data class SdkConfig(
    val apiKey: String,
    val applicationContext: Context,
    val installId: String,
    val sourceUserId: String?,
    val sourceId: String?,
    val apiHostOverride: String?
)
