/*
 * Single cancel method, the same shape as Cancellable and TimerHandle but unrelated to them by
 * type.
 */
package app.events;

public interface ScopedCancellable {
    void cancel();
}
