/*
 * Unchecked exception whose message always states the renderer process terminated.
 */
package app.audience;

public final class RendererTerminatedException extends RuntimeException {
    public RendererTerminatedException() {
        super("renderer process terminated");
    }
}
