/*
 * Runs TaskCallables on a thread pool through a lazily created singleton and turns their state
 * changes into main-thread work. createTask and createExecutor supply the task wrapper and the
 * pool. onTaskStateChanged posts interrupted (-1) and completed (0) futures to a handler bound to
 * the main looper. There the handler logs the outcome; for a completed task it also passes an
 * Integer result to every registered ResultListener, then calls finishTask.
 */
package thread;

import android.os.Looper;
import android.os.Message;

import app.cgi.DebugLog;
import app.handler.WeakHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

import listener.ResultListener;
import pool.TaskCallable;
import pool.TaskFuture;
import pool.ThreadManager;

public class CustomThreadManager extends ThreadManager<ThreadPoolExecutor> {

    /**
     * volatile so that the double-checked locking in getInstance never hands out a partly
     * constructed manager.
     */
    private static volatile CustomThreadManager instance;
    private TaskHandler handler;
    private List<ResultListener<Integer>> listeners = new ArrayList<>();

    private CustomThreadManager() {
        handler = new TaskHandler(this, Looper.getMainLooper());
    }

    /**
     * Clearing the field makes the next getInstance build a fresh manager with a new handler and
     * an empty listener list; messages already queued call getInstance when handled, so they reach
     * whichever instance exists then.
     */
    public static void resetInstance() {
        instance = null;
    }

    public static CustomThreadManager getInstance() {
        if (instance == null) {
            synchronized (CustomThreadManager.class) {
                if (instance == null) {
                    instance = new CustomThreadManager();
                }
            }
        }

        return instance;
    }

    @Override
    public TaskFuture createTask(TaskCallable callable) {
        return new CustomTask(callable);
    }

    @Override
    public ThreadPoolExecutor createExecutor() {
        // Core size is CORE_POOL_SIZE and the maximum twice that; extra idle threads end after 1
        // KEEP_ALIVE_UNIT. The queue has no capacity bound, and rejected tasks go to
        // RejectHandler.
        return new ThreadPoolExecutor(CORE_POOL_SIZE, CORE_POOL_SIZE * 2, 1L, KEEP_ALIVE_UNIT,
                new LinkedBlockingQueue<Runnable>(), new RejectHandler());
    }

    @Override
    public void onTaskStateChanged(TaskFuture future, int reason) {
        // Only -1 (interrupted) and 0 (completed) are forwarded; any other reason is ignored. The
        // future travels as msg.obj so the main-thread handler can read its callable's name and
        // result.
        switch (reason) {
            case -1:
            case 0:
                handler.obtainMessage(reason, future)
                        .sendToTarget();
                break;
        }
    }

    public void notifyListeners(Integer status) {
        for (ResultListener<Integer> listener : listeners) {
            listener.onResult(status);
        }
    }

    private static class TaskHandler extends WeakHandler<CustomThreadManager> {

        public TaskHandler(CustomThreadManager reference, Looper looper) {
            super(reference, looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            TaskFuture future = (TaskFuture) msg.obj;

            switch (msg.what) {
                case -1: // A task is interrupted.
                    DebugLog.logError("CustomThreadManager", future.getCallable().getName() + " is interrupted : " + future.getCallable().getResult(), false);
                    break;
                case 0: // A task is completed.
                    // Listeners hear only Integer results; a null or other-typed result skips
                    // them, but the task is still logged and finished.
                    if (future.getCallable().getResult() instanceof Integer) {
                        getInstance().notifyListeners((Integer) future.getCallable().getResult());
                    }
                    DebugLog.logError("CustomThreadManager", future.getCallable().getName() + " is completed : " + future.getCallable().getResult(), false);
                    // Only completion reaches finishTask; an interrupted future is logged in the
                    // case above and not finished here.
                    getInstance().finishTask(future);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }

    }
}
