package app.bridge;

public final class Failure extends Outcome {
    /**
     * Shared instance that holds no state; equality falls back to identity from Object.
     */
    public static final Failure INSTANCE = new Failure();
}
