/*
 * Sink for JSON strings; DEFAULT exposes the shared Logger instance.
 */
package app.bridge;

public interface Bridge {
    Logger DEFAULT = Logger.INSTANCE;

    void send(String json);
}
