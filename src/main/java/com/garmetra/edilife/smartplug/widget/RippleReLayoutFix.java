package com.garmetra.edilife.smartplug.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.garmetra.edilife.R;

/**
 * RelativeLayout ripple without a click throttle or alpha fade: each UP, wherever the finger is
 * lifted, starts a ripple and a delayed click.
 */
public class RippleReLayoutFix extends RelativeLayout {
    private Handler handler;
    private float rippleScale = 150;
    private float rippleStep = 2; // 水波纹的 半径增加步长
    private int touchState; // 触摸状态: 1 为按下
    private float radius = 0; // 水波纹新半径, 水波纹由小到大的值
    private Paint paint = new Paint();
    private float maxRadius = 0; // 画布上触点到边缘最远的距离, 水波纹动画的结束条件
    private float touchX = 0, touchY = 0; // 触点坐标
    private int width = 0, height = 0; // 控件的宽和高
    private OnClickListener clickListener = null;
    private RippleReLayoutFix self = this;

    public RippleReLayoutFix(Context context) {
        this(context, null);
    }

    public RippleReLayoutFix(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RippleReLayoutFix(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if (isInEditMode()) { // 预览的时候显示的样子, 不进行渲染了
            return;
        }
        handler = new Handler();
        paint.setStyle(Paint.Style.FILL); // 水波纹的风格:填空
        int color = getResources().getColor(R.color.colorAccent);
        paint.setColor(color);
        paint.setAntiAlias(true); // 抗锯齿
        // A view group without a background is skipped by draw, so onDraw would never paint the
        // ripple.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        if (radius > 0 && radius < maxRadius) { // 从 radius==0 时不用开始画圈; >= maxRadius 时,圈已经完全覆盖了
            // Drawn in onDraw, before the children, so child views cover it.
            canvas.drawCircle(touchX, touchY, radius, paint); // 以触点为圆心, 半径为 radius
            // Only this keeps frames coming; the runnable changes radius without invalidating.
            if (touchState == 1) {
                invalidate(); // 无论如何都不调用 invalidate, 画面就不会刷新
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
        touchX = x; // 点中的坐标
        touchY = y;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: // 手指触摸到屏幕开始
                // Keeps a scrolling parent from intercepting until UP, CANCEL or leaving the view.
                getParent().requestDisallowInterceptTouchEvent(true);
                touchState = 1;
                // Largest distance to an edge; width 160, height 40, touch at (40, 10) gives
                // max(120, 40, 10, 30) = 120.
                maxRadius = Math.max(width - x, x); // 求出 width-x 和 x 中较大的值
                maxRadius = Math.max(maxRadius, y); // 求出触屏点到边缘的最远距离
                maxRadius = Math.max(maxRadius, height - y);
                // Alpha is set only here, so the growing ripple keeps 90 of 255 throughout.
                paint.setAlpha(90); // 90/255 override
                radius = maxRadius / 4f; // 初始最小半径让它大一点, 覆盖面积大的稍微有一点点透明
                invalidate(); // 手动调用绘制函数
                return true; // 负责本次动作 action_down, 才会传递进 action_up, 否则不回传 UP

            case MotionEvent.ACTION_UP: // 手指离开屏幕
                // A finger that left the view before (state 3) makes no click.
                if (touchState == 3) return false;
                getParent().requestDisallowInterceptTouchEvent(false);
                touchState = 1; // 手指离开屏幕,但动画还没结束
                // 等于 1 为了画出第一个圈
                radius = 1;
                maxRadius = Math.max(width - x, x); // touchX
                maxRadius = Math.max(maxRadius, y);
                maxRadius = Math.max(maxRadius, height - y);
                // About 15 increments whatever the size; 120 gives a step of 8.
                rippleStep = maxRadius / rippleScale * 10;
                // 当半径未达到极大值时,半径每次增加一个步长; 达到后反调指定的单击事件
                handler.postDelayed(new Runnable() { // 内部类
                    @Override // 匿名的 runnable 类
                    public void run() {
                        if (radius < maxRadius) { // 半径未达到极大值
                            radius += rippleStep;
                            handler.postDelayed(this, 1); // 每 1 ms 调用一次 run
                        } else { //半径达到极大值
                            if (clickListener != null) {
                                clickListener.onClick(self); // 反调指定的单击事件
                            }
                        }
                    }
                }, 10);
                invalidate(); // 刷新画面
                break;

            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                touchState = 3;
                radius = 0;
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE: // 手指在屏幕上移动
                if (x < 0 || x > width || y < 0 || y > height) {
                    // 点移动到了边缘外边,则取消按下的状态效果
                    getParent().requestDisallowInterceptTouchEvent(false);
                    touchState = 3;
                    radius = 0;
                    invalidate();
                } else {
                    // Leaving state 1 halts the redraw loop, so the circle stays put while the
                    // finger moves inside.
                    touchState = 2;
                    invalidate(); // 重绘
                    return true; // 负责任的消耗掉本次事件
                }
                break;
        }
        return false;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Stored rather than given to super, so only the finished ripple triggers it.
        clickListener = l;
    }
}
