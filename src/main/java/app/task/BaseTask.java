package app.task;

import pool.TaskCallable;

/**
 * A named task of the app, run by CustomThreadManager.
 */
public abstract class BaseTask<T> extends TaskCallable<T> {
}
