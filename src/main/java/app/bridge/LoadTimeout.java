/*
 * Singleton marker whose toString returns its name, LoadTimeout.
 */
package app.bridge;

public final class LoadTimeout  {
    public static final LoadTimeout INSTANCE = new LoadTimeout();

    @Override
    public final String toString() {
        return "LoadTimeout";
    }
}
