package app.bridge;

/**
 * Base for outcomes; Success and Failure each expose one shared INSTANCE.
 */
public abstract class Outcome {
}
