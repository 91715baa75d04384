package app.audience

import app.bridge.Environment

interface UrlResolver {
    /** The study page URL and its rendered keys, or null when it cannot be rendered. */
    fun resolveLink(env: Environment, publicId: String, sourceUserId: String?, sourceId: String?): RenderedPage?

    /** The URL of the API [path] on [hostOverride] when given, else on the environment's API host. */
    fun endpointUrl(env: Environment, path: String, hostOverride: String?): String?
}
