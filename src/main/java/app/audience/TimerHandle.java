/*
 * Handle that Timer.schedule returns, with a single cancel method.
 */
package app.audience;

public interface TimerHandle {
    void cancel();
}
