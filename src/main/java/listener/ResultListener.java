/*
 * Single-method callback that delivers one result of type T.
 */
package listener;

public interface ResultListener<T> {
    void onResult(T result);
}
