/*
 * Handles tasks the pool refuses by logging the rejected TaskCallable's name; onRejected does
 * nothing else with the task.
 */
package thread;

import app.cgi.DebugLog;

import java.util.concurrent.ThreadPoolExecutor;

import pool.BaseRejectedHandler;
import pool.TaskCallable;

public class RejectHandler extends BaseRejectedHandler<TaskCallable> {

    @Override
    public void onRejected(TaskCallable task, ThreadPoolExecutor executor) {
        DebugLog.logError("CustomRejectedExecutionHandler", task.getName() + " is rejected", false);
    }

}
