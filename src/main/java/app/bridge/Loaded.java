package app.bridge;

public final class Loaded implements PageState {
    /**
     * Shared PageState value that holds no fields, so callers can reuse it.
     */
    public static final Loaded INSTANCE = new Loaded();
}
