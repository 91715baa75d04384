package app.audience;

public final class Closed extends Mode {
    /**
     * Shared Mode value that holds no fields, so callers can reuse it.
     */
    public static final Closed INSTANCE = new Closed();
}
