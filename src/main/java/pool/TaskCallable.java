/*
 * Abstract Callable with a name and a result slot. TaskFuture.done writes it through the
 * package-private setResult.
 */
package pool;

import java.util.concurrent.Callable;

/**
 * A named Callable; the result of its last run is kept for the state callbacks.
 */
public abstract class TaskCallable<T> implements Callable<T> {

    /**
     * Null until a run completes normally.
     */
    private T result;

    public abstract String getName();

    public T getResult() {
        return result;
    }

    void setResult(T result) {
        this.result = result;
    }
}
