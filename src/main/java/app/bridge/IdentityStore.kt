/*
 * Wraps an IdentityBacking, by default a SharedPrefsIdentityBacking built from a Context, and
 * exposes one companion lock shared by all instances.
 */
package app.bridge

import android.content.Context

class IdentityStore(val backing: IdentityBacking) {

    constructor(context: Context) : this(SharedPrefsIdentityBacking(context))

    companion object {
        val LOCK = Any()
    }
}
