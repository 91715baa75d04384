package app.audience

/** Receives the messages the study page posts to the `dalsano` object. */
fun interface PageListener {
    fun onMessage(data: String)
}
