package app.audience

/** What the page's overlay shows. */
abstract class OverlayState
