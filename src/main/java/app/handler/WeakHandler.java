/*
 * Handler that holds its target only weakly, so that pending messages do not keep the target
 * alive. getReference returns null after the target is collected, or when the no-argument
 * constructor was used.
 */
package app.handler;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

public abstract class WeakHandler<T> extends Handler {
    private WeakReference<T> reference;

    private void setReference(T reference) {
        this.reference = new WeakReference<>(reference);
    }

    public T getReference() {
        return this.reference == null ? null : this.reference.get();
    }

    public WeakHandler() {}

    public WeakHandler(T reference) {
        setReference(reference);
    }

    public WeakHandler(T reference, Looper looper) {
        super(looper);
        setReference(reference);
    }
}
