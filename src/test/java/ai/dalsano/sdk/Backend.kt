package ai.dalsano.sdk

import org.json.JSONObject
import stub.backend.BackendStandIn
import java.io.File

/** Starts the backend stand-in with its shipped data and points the SDK's apiHost setting at it. */
fun startBackend(): BackendStandIn =
    BackendStandIn(JSONObject(File("stubs/backend/backend-data.json").readText())).start()
        .also { System.setProperty("ai.dalsano.sdk.apiHost", it.hostAndPort) }
