package app.bridge;

public final class Success extends Outcome {
    /**
     * Shared instance that holds no state; equality falls back to identity from Object.
     */
    public static final Success INSTANCE = new Success();
}
