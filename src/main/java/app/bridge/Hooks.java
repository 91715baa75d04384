/*
 * Singleton holding one shared WorkRunner, created when the class loads.
 */
package app.bridge;

public final class Hooks {
    public static final Hooks INSTANCE = new Hooks();

    public static final WorkRunner handler = new WorkRunner();

}
