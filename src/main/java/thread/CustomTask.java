/*
 * The TaskFuture type that CustomThreadManager.createTask wraps each callable in.
 */
package thread;

import pool.TaskCallable;
import pool.TaskFuture;

public class CustomTask extends TaskFuture {


    public CustomTask(TaskCallable callable) {
        super(callable);
    }
}
