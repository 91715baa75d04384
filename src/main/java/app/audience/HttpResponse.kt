package app.audience

/** An answer from the backend: its HTTP [status] and [body]. */
data class HttpResponse(val status: Int, val body: String) : Phase()
