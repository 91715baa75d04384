/*
 * Builds the Intent that starts DalsanoActivity from a DalsanoConfig, putting its scalar fields
 * into string extras under ai.dalsano.sdk.* keys.
 */
package app.bridge

import ai.dalsano.sdk.internal.DalsanoActivity
import android.app.Activity
import android.content.Intent

object DalsanoIntentFactory {
    fun createIntent(activity: Activity, config: DalsanoConfig): Intent {
        val params = config.params
        // params does not go into the Intent; it goes into a shared static, so each call replaces
        // what the previous call left there.
        DalsanoActivity.sharedParams = params

        return Intent(activity, DalsanoActivity::class.java).apply {
            putExtra("ai.dalsano.sdk.PUBLIC_ID", config.publicId)
            putExtra("ai.dalsano.sdk.ENV", config.env.name)
            // An empty installId adds no extra, just as a null sourceUserId or sourceId adds none.
            config.installId.takeIf { it.isNotEmpty() }?.let { putExtra("ai.dalsano.sdk.INSTALL_ID", it) }
            config.sourceUserId?.let { putExtra("ai.dalsano.sdk.SOURCE_USER_ID", it) }
            config.sourceId?.let { putExtra("ai.dalsano.sdk.SOURCE_ID", it) }
            // renderedKeys is sent only together with a non-null renderedUrl, so without a URL the
            // keys are dropped.
            config.renderedUrl?.let {
                putExtra("ai.dalsano.sdk.RENDERED_URL", it)
                putExtra("ai.dalsano.sdk.RENDERED_KEYS", config.renderedKeys.toTypedArray())
            }
        }
    }
}
