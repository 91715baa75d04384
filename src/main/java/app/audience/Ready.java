/*
 * Stateless ActivityEvent; callers share the single INSTANCE declared here.
 */
package app.audience;

public final class Ready extends ActivityEvent {
    public static final Ready INSTANCE = new Ready();
}
