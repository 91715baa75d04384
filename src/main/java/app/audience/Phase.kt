package app.audience

sealed class Phase
