/*
 * Stateless ActivityEvent; callers share the single INSTANCE declared here.
 */
package app.audience;

public final class Loading extends ActivityEvent {
    public static final Loading INSTANCE = new Loading();
}
