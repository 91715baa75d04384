package app.events

import android.content.Context

internal class IdentityStore(context: Context, installId: String) {

    /**
     * Opens the private preferences file through the application context.
     */
    init {
        context.applicationContext
            .getSharedPreferences("ai.dalsano.sdk.identity", Context.MODE_PRIVATE)
    }
}
