/*
 * Stores the install id in a private SharedPreferences file under the key installId.
 */
package app.bridge

import android.content.Context
import android.content.SharedPreferences

class SharedPrefsIdentityBacking(context: Context) : IdentityBacking {
    val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("ai.dalsano.sdk.identity", Context.MODE_PRIVATE)

    /**
     * apply() makes the value visible to this prefs at once but writes it to disk in the
     * background.
     */
    override fun saveInstallId(id: String) {
        prefs.edit().putString("installId", id).apply()
    }

}
