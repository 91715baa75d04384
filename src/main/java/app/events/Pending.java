package app.events;

public final class Pending extends EventBase {
    /**
     * Shared event value. This is separate from app.audience.Pending despite the name.
     */
    public static final Pending INSTANCE = new Pending();
}
