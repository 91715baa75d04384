/*
 * Same shape as Scheduler, but it returns a TimerHandle rather than a Cancellable.
 */
package app.audience;

public interface Timer {
    TimerHandle schedule(long delayMs, Runnable run);
}
