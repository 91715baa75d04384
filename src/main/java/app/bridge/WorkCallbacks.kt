package app.bridge

/** Runs [work] off the caller's thread and hands its result, or [onFailure]'s, to [onSuccess]. */
interface WorkCallbacks {
    fun submit(work: () -> Any?, onFailure: (Throwable) -> Any?, onSuccess: (Any?) -> Unit)
}
