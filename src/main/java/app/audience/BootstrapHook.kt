package app.audience

/** Created once by [Bootstrap]'s class initialization. */
internal class BootstrapHook(bootstrap: Bootstrap)
