package com.garmetra.edilife.smartplug.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * Image button that remembers its image resource and can spin itself.
 */
public class MyImageButton extends AppCompatImageButton {

    /**
     * Last id passed to setImageResource, kept so getImageResource can return it; 0 until the
     * first call.
     */
    private int imageResource = 0;

    /**
     * Required constructors
     */
    public MyImageButton(Context context) {
        super(context);
    }

    public MyImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Spins button a full turn counter-clockwise, setting the image resource when the spin starts
     * and the visibility when it ends
     * @param button 要旋轉的按鈕
     * @param animationValue 圖片資源
     * @param newVisibility 它新可視化狀態
     */
    public void animateSpinNegative(final MyImageButton button, final int animationValue, final int newVisibility) {

        // Always starts from rotation 0, so a rotation left by an earlier spin is reset and the
        // turn ends where it began.
        ObjectAnimator mover = ObjectAnimator.ofFloat(button, "rotation", 0, -360);
        mover.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The hardware layer is kept only for the spin and dropped again in
                // onAnimationEnd.
                button.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                // VISIBLE is applied at the start so the spin can be seen; INVISIBLE or GONE wait
                // for the end, so the button spins before it hides.
                if (newVisibility == View.VISIBLE) button.setVisibility(newVisibility);
                button.setImageResource(animationValue);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                button.setLayerType(View.LAYER_TYPE_NONE, null);
                button.setVisibility(newVisibility);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // The whole turn takes 200 ms.
        mover.setDuration(200);
        mover.start();
    }

    /**
     * Spins button a full turn clockwise, setting the image resource when the spin starts
     * and the visibility when it ends
     * @param button 要旋轉的按鈕
     * @param animationValue 圖片資源
     * @param newVisibility 它新可視化狀態
     */
    public void animateSpinPositive(final MyImageButton button, final int animationValue, final int newVisibility) {

        ObjectAnimator mover = ObjectAnimator.ofFloat(button, "rotation", 0, 360);
        mover.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                button.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                if (newVisibility == View.VISIBLE) button.setVisibility(newVisibility);
                button.setImageResource(animationValue);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                button.setLayerType(View.LAYER_TYPE_NONE, null);
                button.setVisibility(newVisibility);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        mover.setDuration(200);
        mover.start();
    }

    /**
     * Returns stored image resource value
     * @return int of resource
     */
    public int getImageResource() {
        return imageResource;
    }

    /**
     * Sets image of button
     * @param resId resoure id of the image
     */
    @Override
    public void setImageResource(int resId) {
        // Stored before the image is applied, so every image set through this method is tracked,
        // including those set by the spin methods.
        imageResource = resId;
        super.setImageResource(resId);
    }

}
