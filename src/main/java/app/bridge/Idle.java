package app.bridge;

public final class Idle implements PageState {
    /**
     * Shared PageState value. This is separate from the Idle Phase in app.audience.
     */
    public static final Idle INSTANCE = new Idle();
}
