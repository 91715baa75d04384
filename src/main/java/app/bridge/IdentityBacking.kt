package app.bridge

/** Where the install id is kept. */
interface IdentityBacking {
    fun saveInstallId(id: String)
}
