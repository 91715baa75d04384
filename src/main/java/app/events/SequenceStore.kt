package app.events

internal class SequenceStore(backing: IdentityStore)
