package app.audience;

public final class Pending extends Mode {
    /**
     * Shared Mode value. This is separate from app.events.Pending despite the name.
     */
    public static final Pending INSTANCE = new Pending();
}
