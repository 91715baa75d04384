package app.bridge

/** Engine slot of the SDK; replaceable in tests. */
interface Engine

class NoopEngine : Engine
