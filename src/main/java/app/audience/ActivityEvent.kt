package app.audience

/** Something that happened to the study page, as the activity acts on it. */
abstract class ActivityEvent
