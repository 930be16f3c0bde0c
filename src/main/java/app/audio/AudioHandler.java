/*
 * Abstract Android Handler with a type parameter T and no members of its own.
 */
package app.audio;

import android.os.Handler;

public abstract class AudioHandler<T> extends Handler {
}
