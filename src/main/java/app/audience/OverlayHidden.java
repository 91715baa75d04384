/*
 * Stateless OverlayState without an equals override; instances compare by identity, so use
 * INSTANCE.
 */
package app.audience;

public final class OverlayHidden extends OverlayState {
    public static final OverlayHidden INSTANCE = new OverlayHidden();
}
