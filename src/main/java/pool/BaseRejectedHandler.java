/*
 * Turns a pool rejection into onRejected with the task's TaskCallable. Subclasses never have to
 * handle the wrapping future.
 */
package pool;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Hands the callable of a rejected TaskFuture to onRejected.
 */
public abstract class BaseRejectedHandler<T> implements RejectedExecutionHandler {

    public abstract void onRejected(T task, ThreadPoolExecutor executor);

    @Override
    @SuppressWarnings("unchecked")
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        // Every rejected Runnable must be a TaskFuture; any other type throws ClassCastException
        // here.
        onRejected((T) ((TaskFuture<?>) r).getCallable(), executor);
    }
}
