package app.bridge

/** Marker for a dismissal. */
interface Dismissible
