/*
 * Stateless OverlayState without an equals override; instances compare by identity, so use
 * INSTANCE.
 */
package app.audience;

public final class OverlayClosed extends OverlayState {
    public static final OverlayClosed INSTANCE = new OverlayClosed();
}
