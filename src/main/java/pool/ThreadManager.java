/*
 * Abstract pool manager: subclasses supply the executor, the future wrapper and the end callback.
 * submit wraps a TaskCallable, links it back to this manager, records it and runs it. Each
 * TaskFuture then calls onTaskStateChanged from its own done. All the public methods are
 * synchronized on this manager.
 */
package pool;

import app.task.TaskHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs TaskCallables on the executor that createExecutor builds, wrapped by createTask. Each task
 * reports its end through onTaskStateChanged.
 */
public abstract class ThreadManager<E extends ThreadPoolExecutor> {

    /**
     * One more than the processor count, for example 5 on a four-core device.
     */
    protected static final int CORE_POOL_SIZE = Runtime.getRuntime().availableProcessors() + 1;
    protected static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;

    private E executor;
    /**
     * Entries are removed only by cancel, finishTask or stop. A task that simply finishes stays
     * listed until someone calls finishTask.
     */
    private final List<TaskFuture> tasks = new ArrayList<>();

    public abstract TaskFuture createTask(TaskCallable callable);

    public abstract E createExecutor();

    public abstract void onTaskStateChanged(TaskFuture future, int reason);

    /**
     * The executor is built on the first submit, and again after stop.
     */
    public synchronized TaskHandle submit(TaskCallable callable) {
        if (executor == null) {
            executor = createExecutor();
        }
        TaskFuture future = createTask(callable);
        future.manager = this;
        tasks.add(future);
        // If the executor rejects the future, its rejection handler runs here, and the future
        // stays in tasks.
        executor.execute(future);
        return future;
    }

    public synchronized void cancel(TaskHandle handle) {
        // cancel(true) interrupts the task if it is running. The future's done then reports -1
        // through onTaskStateChanged.
        handle.cancel(true);
        tasks.remove(handle);
    }

    public synchronized void finishTask(TaskFuture future) {
        tasks.remove(future);
    }

    /**
     * Interrupts the running tasks and drops the queued ones.
     */
    public synchronized void stop() {
        if (executor != null) {
            // shutdownNow interrupts running tasks and removes queued ones. Queued tasks never
            // run, and their done is not called, so they report no state.
            executor.shutdownNow();
            executor = null;
        }
        tasks.clear();
    }
}
