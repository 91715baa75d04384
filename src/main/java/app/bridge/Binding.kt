package app.bridge

/** Marker for a set of bridge components. */
interface Binding
