/*
 * An image button that draws a fading accent-coloured circle centred on the touch point, and fires
 * its click listener only after that circle has grown past the view's farthest edge. onTouchEvent
 * writes the shared fields (touch point, radius, maxRadius, touchState, paint alpha), and onDraw
 * reads them to paint the circle. After an accepted release, a Handler-posted Runnable grows
 * radius in steps and then calls the stored listener. Width and height come from onSizeChanged, so
 * a touch before the first layout is measured against zero.
 */
package com.garmetra.edilife.smartplug.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;

import com.garmetra.edilife.R;

public class RippleImgButton extends AppCompatImageButton { // 继承 AppCompatImageButton
    /**
     * Time of the last accepted release; every touch event in the 1000 ms after it returns false
     * unhandled, including a new DOWN.
     */
    private long lastClickTime;
    private Handler handler;
    /**
     * Divisor for the growth step: maxRadius / 150 * 10 makes each step a fifteenth of maxRadius,
     * whatever the view size.
     */
    private float rippleScale = 150;
    private float rippleStep = 2; // 水波纹的 半径增加步长
    /**
     * Values used below: 1 while pressed or animating (onDraw keeps invalidating), 2 while moving
     * inside the view, 3 after a cancel or after leaving the view.
     */
    private int touchState; // 触摸状态: 1 为按下
    private float radius = 0; // 水波纹新半径, 水波纹由小到大的值
    private float maxRadius = 0; // 画布上触点到边缘最远的距离, 水波纹动画的结束条件

    private float downX = 0, downY = 0; // 触发按下时的触点坐标,可以与松开时的坐标比较,算出偏移量来判断是否点击事件
    private float touchX = 0;
    private float touchY = 0; // 点中的坐标
    private int width = 0;
    private int height = 0; // 控件的宽和高
    private Paint paint = new Paint();
    private OnClickListener clickListener = null;
    private RippleImgButton self = this;

    public RippleImgButton(Context context) {
        this(context, null);
    }

    public RippleImgButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RippleImgButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // In the layout preview the handler stays null and the paint keeps its defaults.
        if (isInEditMode()) {
            return;
        }
        handler = new Handler();
        paint.setStyle(Paint.Style.FILL); // 水波纹的风格:填空
        int color = getResources().getColor(R.color.colorAccent);
        paint.setColor(color);
        paint.setAntiAlias(true); // 抗锯齿
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        if (radius > 0 && radius < maxRadius) { // 从 radius==0 时不用开始画圈, 当 >= maxRadius 时,圈已经完全覆盖了
            canvas.drawCircle(touchX, touchY, radius, paint); // 以触点为圆心, 半径为 radius
            // Only state 1 keeps requesting frames; in state 2 the circle is redrawn only when a
            // MOVE event calls invalidate.
            if (touchState == 1) {
                invalidate(); // 触发 onDraw 重新画图, 强制在 ui 的线程中刷新下一帧. 无论如何都不调用 invalidate, 画面就不会刷新
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh); // 重写从父类继承的 onSizeChanged 方法
        width = w; // onSizeChanged 是 view 的宽和高发生变化时调用, view 首次加入, 也会触发一次
        height = h;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Set before the throttle check, so even an ignored event moves the circle's centre.
        touchX = x; // 点中的坐标
        touchY = y;

        if (System.currentTimeMillis() < (lastClickTime + 1000)) { // 上次点击后 1 秒内不响应
            return false;
        }

        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: // 手指触摸到屏幕开始
                // Keeps the parent from intercepting the rest of this gesture; it is released
                // again on an accepted UP, on CANCEL, or when the finger leaves the view.
                getParent().requestDisallowInterceptTouchEvent(true);
                touchState = 1;
                // Example: in a 200x100 view touched at (50,30), max(150,50)=150, then max with 30
                // and with 70 leaves 150, the distance to the farthest edge.
                maxRadius = Math.max(width - x, x); // 求出 width-x 和 x 中较大的值
                maxRadius = Math.max(maxRadius, y); // 求出触屏点到边缘的最远距离
                maxRadius = Math.max(maxRadius, height - y);
                paint.setAlpha(90); // 90/255 override
                // With that 150, the pressed circle has radius 37.5 and keeps it until release.
                radius = maxRadius / 4f; // 初始最小半径让它大一点, 覆盖面积大的稍微有一点点透明
                downX = event.getX(); // 记录按下时的坐标
                downY = event.getY();
                invalidate(); // 刷新 onDraw
                return true;

            case MotionEvent.ACTION_UP: // 手指离开屏幕
                // touchX holds this UP's x, so this is the drift since DOWN; only a drift larger
                // than the view's own width or height rejects the release, and lastClickTime stays
                // unchanged.
                if ((Math.abs(touchX - downX) > width) || (Math.abs(touchY - downY) > height)) {
                    return false;
                }
                lastClickTime = System.currentTimeMillis();
                getParent().requestDisallowInterceptTouchEvent(false);
                touchState = 1; // 手指离开屏幕,但动画还没结束
                radius = 1;
                maxRadius = Math.max(width - x, x); // touchX
                maxRadius = Math.max(maxRadius, y);
                maxRadius = Math.max(maxRadius, height - y);
                // With maxRadius 150 the step is 10, so radius runs 1, 11, ..., 151 in fifteen
                // steps, and alpha falls from 90 - (int)(11/150*90) = 84 to 0.
                rippleStep = maxRadius / rippleScale * 10;
                handler.postDelayed(new Runnable() { // 内部匿名类,跟子线程的 run 方法很像
                    @Override
                    public void run() {
                        // The runnable reposts itself every 1 ms until radius reaches maxRadius,
                        // and the next pass calls the listener, on the thread whose Looper the
                        // Handler took at init.
                        if (radius < maxRadius) { // radius==1, 从一个小点开始扩大半径
                            radius += rippleStep;
                            int a = 90 - (int) (radius / maxRadius * 90);
                            paint.setAlpha(a);
                            handler.postDelayed(this, 1);
                        } else {
                            if (clickListener != null) {
                                clickListener.onClick(self);
                            }
                        }
                    }
                }, 10); // 到了指定时间, 调用 run 方法
                invalidate(); // 刷新画面, 动画一帧一帧进行, 此方法用于等待下一帧
                break;

            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                // Radius 0 fails the onDraw test, so the circle disappears on the next frame.
                touchState = 3;
                radius = 0;
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE: // 手指在屏幕上移动
                if (x < 0 || x > width || y < 0 || y > height) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    touchState = 3;
                    radius = 0;
                    invalidate();
                } else {
                    touchState = 2;
                    invalidate();
                    return true;
                }
                break;
        }
        // UP, CANCEL and a MOVE outside the view all end here and report the event as not handled.
        return false;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // The listener is stored here rather than passed to the superclass, so only the ripple
        // runnable calls it.
        clickListener = l;
    }
}
