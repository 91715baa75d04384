package app.audience;

public final class Opened extends Mode {
    /**
     * Shared Mode value that holds no fields, so callers can reuse it.
     */
    public static final Opened INSTANCE = new Opened();
}
