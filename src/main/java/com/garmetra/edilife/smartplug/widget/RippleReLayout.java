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
 * RelativeLayout with a ripple and a delayed click, reacting only when focusable in touch mode.
 */
public class RippleReLayout extends RelativeLayout { // 继承普通的 Layout
    private long lastClickTime;
    private Handler handler;
    private float rippleScale = 150;
    private float rippleStep = 2; // 水波纹的 半径增加步长
    private int touchState; // 触摸状态: 1 为按下
    private float radius = 0; // 水波纹新半径, 水波纹由小到大的值
    private float maxRadius = 0; // 画布上触点到边缘最远的距离, 水波纹动画的结束条件

    private float downX = 0, downY = 0; // 触发按下时的触点坐标,可以与松开时的坐标比较,算出偏移量来判断是否点击事件
    private float touchX = 0, touchY = 0; // 点中的坐标
    private int width = 0, height = 0; // 控件的宽和高
    private Paint paint = new Paint();
    private OnClickListener clickListener = null;
    private RippleReLayout self = this;

    public RippleReLayout(Context context) {
        this(context, null);
    }

    public RippleReLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RippleReLayout(Context context, AttributeSet attrs, int defStyleAttr) {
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
            // onDraw runs before the children are drawn, so children cover the circle.
            canvas.drawCircle(touchX, touchY, radius, paint); // 以触点为圆心, 半径为 radius
            // Redraws every frame only in state 1; the runnable never invalidates.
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
        // Without focusableInTouchMode every event is refused, so there is no ripple and no click.
        if (!isFocusableInTouchMode()) { // isFocusableInTouchMode == true, 才会响应水波纹, 不设的话默认 false
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        touchX = x; // 点中的坐标
        touchY = y;

        // After an accepted UP all events are dropped for 1000 ms, so a quick second tap does
        // nothing.
        if (System.currentTimeMillis() < (lastClickTime + 1000)) { // 上次点击后 1 秒内不响应
            return false;
        }

        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: // 手指触摸到屏幕开始
                // Keeps the parent from intercepting until UP, CANCEL or the finger leaves the
                // view.
                getParent().requestDisallowInterceptTouchEvent(true);
                touchState = 1;
                // Farthest of the four edge distances; width 120, height 120, touch at (30, 90)
                // gives max(90, 30, 90, 30) = 90.
                maxRadius = Math.max((width - x), x); // 求出 width-x 和 x 中较大的值
                maxRadius = Math.max(maxRadius, y); // 求出触屏点到边缘的最远距离
                maxRadius = Math.max(maxRadius, height - y);
                paint.setAlpha(90); // 90/255 override
                radius = maxRadius / 4f; // 初始最小半径让它大一点, 覆盖面积大的稍微有一点点透明
                downX = event.getX(); // 记录按下时点的坐标, 与松开时的点坐标比较; 如果距离大,就判定为滑动,不应该执行点击函数
                downY = event.getY();
                invalidate(); // 手动调用绘制函数
                return true; // 负责任的消耗掉本次 action_down 事件

            case MotionEvent.ACTION_UP: // 手指离开屏幕
                // touchX equals this UP's x, so this is the drift since DOWN; a drift wider than
                // the view, or a finger that left the view before (state 3), skips the click.
                if (touchState == 3 || (Math.abs(touchX - downX) > width) || (Math.abs(touchY - downY) > height)) {
                    return false; // 触点不在区域内,则不执行, 似乎没多大意义
                }
                lastClickTime = System.currentTimeMillis(); // 为了不让执行太快
                getParent().requestDisallowInterceptTouchEvent(false);
                touchState = 1; // 手指离开屏幕,但动画还没结束
                // 等于 1 为了画出第一个圈
                radius = 1;
                maxRadius = Math.max(width - x, x); // touchX
                maxRadius = Math.max(maxRadius, y);
                maxRadius = Math.max(maxRadius, height - y);
                // About 15 increments for any size; maxRadius 90 gives a step of 6.
                rippleStep = maxRadius / rippleScale * 10;
                // 当半径未达到极大值时,半径每次增加一个步长,透明度渐变; 达到后反调指定的单击事件
                handler.postDelayed(new Runnable() { // 内部匿名类, 跟子线程的 run 方法很像
                    @Override
                    public void run() {
                        if (radius < maxRadius) { // radius=1, 从一个小点开始扩大半径
                            radius += rippleStep;
                            // Alpha shrinks as the radius grows, e.g. radius 45 of 90 gives 90 -
                            // 45 = 45.
                            int a = 90 - (int) (radius / maxRadius * 90);
                            paint.setAlpha(a); // 水波纹的半径越大,透明度越大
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
        // Held privately, so the click fires only at the end of the ripple.
        clickListener = l;
    }
}
