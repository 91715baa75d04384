package app.audience;

public final class Idle extends Phase {
    /**
     * Shared Phase value. This is separate from the bridge's Idle PageState.
     */
    public static final Idle INSTANCE = new Idle();
}
