/*
 * Stateless ActivityEvent; BackPressCallback passes its shared INSTANCE to finishWithEvent.
 */
package app.audience;

public final class Cancelled extends ActivityEvent {
    public static final Cancelled INSTANCE = new Cancelled();
}
