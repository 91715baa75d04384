/*
 * Runs a Runnable after a delay in milliseconds and returns a Cancellable.
 */
package app.audience;

public interface Scheduler {
    Cancellable schedule(long delayMillis, Runnable task);
}
