package app.bridge

/** Where the SDK's study pages and API live; the name travels in the launch intent. */
enum class Environment {
    DEV_LOOPBACK,
    DEVELOPMENT,
    PRODUCTION;

    companion object {
        @JvmField val Local = DEV_LOOPBACK
        @JvmField val Dev = DEVELOPMENT
        @JvmField val Default = PRODUCTION
        @JvmField val DEFAULT = PRODUCTION

        /** The environment the SDK runs in. */
        @JvmField val current = PRODUCTION
    }
}
