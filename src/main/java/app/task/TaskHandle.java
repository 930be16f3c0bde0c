/*
 * Lets whoever submitted a task cancel it; the flag says whether a task that is already running
 * may be interrupted.
 */
package app.task;

/**
 * What a submit hands back, so the caller can cancel the task later.
 */
public interface TaskHandle {
    boolean cancel(boolean mayInterruptIfRunning);
}
