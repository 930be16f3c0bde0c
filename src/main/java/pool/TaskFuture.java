/*
 * FutureTask that, after running its TaskCallable, stores the result in it and reports one state
 * code to its ThreadManager. FutureTask calls done exactly once, whether the task ended normally,
 * by exception or by cancellation.
 */
package pool;

import app.task.TaskHandle;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Runs a TaskCallable and reports to its manager when it ends: 0 completed, -1 cancelled,
 * 1 failed.
 */
public class TaskFuture<T> extends FutureTask<T> implements TaskHandle {

    private final TaskCallable<T> callable;
    /**
     * Set by ThreadManager.submit. It stays null for a future created any other way, and then no
     * state is reported.
     */
    ThreadManager<?> manager;

    public TaskFuture(TaskCallable<T> callable) {
        super(callable);
        this.callable = callable;
    }

    public TaskCallable<T> getCallable() {
        return callable;
    }

    @Override
    protected void done() {
        int state;
        if (isCancelled()) {
            state = -1;
        } else {
            try {
                // The task has already ended, so get returns at once. An exception thrown by call
                // surfaces here as ExecutionException.
                callable.setResult(get());
                state = 0;
            } catch (InterruptedException | ExecutionException e) {
                state = 1;
            }
        }
        if (manager != null) {
            manager.onTaskStateChanged(this, state);
        }
    }
}
