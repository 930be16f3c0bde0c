/*
 * Button that draws a circular ripple from the touch point and reports a click only after the
 * ripple has filled the button. A press shows a faint circle at a quarter of the final radius; a
 * release starts a Handler loop that grows the radius, fades the paint and then calls the listener
 * stored by setOnClickListener. A cancel or a drag outside the bounds sets state 3, which drops
 * the ripple and makes the release ignored. Touches within one second of the last accepted release
 * are refused.
 */
package com.garmetra.edilife.smartplug.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;

import com.garmetra.edilife.R;

public class RippleButton extends AppCompatButton {

    private float rippleSpeed = 150;
    /**
     * Recomputed on each release as maxRadius / rippleSpeed * 10, so a ripple takes about
     * rippleSpeed / 10 ticks whatever the button's size.
     */
    private float rippleStep = 2;
    private Handler handler;
    private long lastTapTime;
    private float radius = 0;
    private float maxRadius = 0;
    private float touchX = 0, touchY = 0;
    private float downX = 0, downY = 0;
    private int viewWidth = 0, viewHeight = 0;
    private Paint ripplePaint = new Paint();
    /**
     * 1 while pressed or animating, 2 while moving inside the bounds, 3 after the touch left or
     * was cancelled; onDraw keeps invalidating only in state 1.
     */
    private int state;
    /**
     * Held here and not passed to the superclass, so the listener is reached only at the end of
     * the ripple loop.
     */
    private View.OnClickListener clickListener = null;

    /**
     * Lets the anonymous Runnable hand this button to onClick.
     */
    private RippleButton self = this;

    public RippleButton(Context context) {
        this(context, null, 0);
    }

    public RippleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RippleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    private void init(){
        // In the layout editor neither the handler nor the paint color is set up.
        if(isInEditMode()){
            return;
        }
        handler = new Handler();

        ripplePaint.setStyle(Paint.Style.FILL);
        int color = getResources().getColor(R.color.colorAccent);
        ripplePaint.setColor(color);
        ripplePaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        // The circle shows only mid-animation; invalidating in state 1 keeps frames coming while
        // the handler grows the radius.
        if (radius > 0 && radius < maxRadius) {
            canvas.drawCircle(touchX, touchY, radius, ripplePaint);
            if (state == 1) invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        if (!this.isFocusableInTouchMode()) return false;

        // Coordinates update even for events the cooldown check then rejects.
        touchX = event.getX();
        touchY = event.getY();

        if (System.currentTimeMillis() < lastTapTime + 1000) return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                getParent().requestDisallowInterceptTouchEvent(true);
                state = 1;
                // Largest distance from the touch to any edge along its axis: a 200 x 80 button
                // touched at (50, 30) gives 150.
                maxRadius = Math.max(Math.max(Math.max(viewWidth - touchX, touchX), touchY), viewHeight - touchY);
                ripplePaint.setAlpha(90);
                radius = maxRadius / 4;
                downX = event.getX();
                downY = event.getY();
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP: {
                // An up after the finger left the view (state 3), or more than a full width or height
                // away from the down point, is ignored.
                if (state == 3 || Math.abs(touchX - downX) > viewWidth || Math.abs(touchY - downY) > viewHeight) return false;
                // Starts the one-second cooldown checked above.
                lastTapTime = System.currentTimeMillis();
                getParent().requestDisallowInterceptTouchEvent(false);
                state = 1;
                radius = 1;
                maxRadius = Math.max(Math.max(Math.max(viewWidth - touchX, touchX), touchY), viewHeight - touchY);
                // With maxRadius 150 the step is 150 / 150 * 10 = 10, so the circle grows from 1
                // to 150 in 15 ticks while alpha falls from 90 (45 at radius 75).
                rippleStep = maxRadius / rippleSpeed * 10;
                // grows the ripple until it fills the button, then reports the click
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (radius < maxRadius) {
                            radius += rippleStep;
                            ripplePaint.setAlpha((90 - (int) (radius/maxRadius * 90)));
                            handler.postDelayed(this, 1);
                        } else {
                            if (clickListener != null) {
                                clickListener.onClick(self);
                            }
                        }
                    }
                }, 10);
                invalidate();
                return false;
            }
            case MotionEvent.ACTION_CANCEL: {
                getParent().requestDisallowInterceptTouchEvent(false);
                state = 3;
                radius = 0;
                invalidate();
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                // Leaving the bounds abandons the press: the parent may intercept again and the
                // later release is ignored.
                if (touchX < 0 || touchX > viewWidth || touchY < 0 || touchY > viewHeight) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    state = 3;
                    radius = 0;
                    invalidate();
                    return false;
                } else {
                    state = 2;
                    invalidate();
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        clickListener = l;
    }
}
