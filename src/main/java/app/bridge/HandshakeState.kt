package app.bridge

enum class HandshakeState { Uninitialized, Handshaking, Validated, Invalid }
