/*
 * Wraps a BaseAdapter in AnimationAdapter while supplying no animators for any view.
 */
package decorator;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.annotation.NonNull;

import com.nineoldandroids.animation.Animator;

import widget.animation.AnimationAdapter;

/**
 * Animation adapter that contributes no animators of its own.
 */
public class DecoratedAdapter extends AnimationAdapter {


    public DecoratedAdapter(@NonNull BaseAdapter baseAdapter) {
        super(baseAdapter);
    }


    @Override
    @NonNull
    public Animator[] getAnimators(@NonNull ViewGroup parent, @NonNull View view) {
        // Returns a zero-length array, not null.
        return new Animator[0];

    }
}
