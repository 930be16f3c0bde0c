/*
 * Single-method contract that takes a non-null MotionEvent and returns a boolean.
 */
package app.touch;

import android.view.MotionEvent;

import androidx.annotation.NonNull;

public interface TouchEventHandler {
    boolean onTouchEvent(@NonNull MotionEvent motionEvent);
}
