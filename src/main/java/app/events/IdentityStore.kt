/*
 * Exposes the private SharedPreferences file that SequenceStore uses to keep report sequence
 * numbers.
 */
package app.events

import android.content.Context
import android.content.SharedPreferences

internal class IdentityStore(context: Context, installId: String) {

    val prefs: SharedPreferences =
        context.applicationContext
            .getSharedPreferences("ai.dalsano.sdk.identity", Context.MODE_PRIVATE)
}
