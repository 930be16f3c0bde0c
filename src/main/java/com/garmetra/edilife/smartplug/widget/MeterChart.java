/*
 * Animated gauge that draws a pointer image rotated about the bottom centre of the view. setValue
 * caps the target at 16 and starts a runnable that moves currentValue 0.16 toward it every 75 ms
 * and invalidates, and onDraw turns the image 11.25 degrees per unit. Every run reposts itself, so
 * the loop continues until the view is detached, and layout changes recompute the geometry through
 * updateSize.
 */
package com.garmetra.edilife.smartplug.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;

import app.cgi.DensityUtils;

import com.garmetra.edilife.R;

public class MeterChart extends View {

	private Drawable pointerDrawable;	// 指針圖片檔
	private float pointerOffset;		// 指針長度
	private float dialRadius;			// 表面半徑
	private float width;				// 儀錶畫面寬
	private float height;				// 儀錶畫面長
	private float centerX;				// 指針中心點X
	private float centerY;				// 指針中心點Y
	private float hubRadius;			// 指針中心圓半徑

	private float maxValue = 0;		// 最大顯示值
	private float currentValue = 0;	// 顯示中的值

	private Handler handler = new Handler();
	private int delay = 50;
	private boolean animating = false;


	public MeterChart(Context context) {
		super(context);
	}

	/************************************************************
	 畫指針
	 ***********************************************************/
	private void drawPointer(Canvas canvas) {
		canvas.save();

		// The image is pointerOffset wide and half the dial radius tall and ends at the origin, so
		// it extends upward; the -90 turn makes it point left at value 0, and each unit turns it
		// 11.25 degrees clockwise, reaching right at the cap of 16.
		pointerDrawable.setBounds(0, (int)-(dialRadius/2), (int)pointerOffset, 0);
		canvas.translate(centerX, centerY - pointerOffset);
		canvas.rotate(-90);
		canvas.rotate(currentValue * 11.25f);
		pointerDrawable.draw(canvas);
		
		canvas.restore();
	}

	private void loadPointerDrawable() {

		if (pointerDrawable == null) {
			pointerDrawable = this.getContext().getResources().getDrawable(R.drawable.sp_pointer);
		}
	}

	public void updateSize(float width, float height) {
		this.width = DensityUtils.px2dp(width, this.getContext());
		this.height = DensityUtils.px2dp(height, this.getContext());
		// The radius is the smaller side divided by 2.25, converted to dp and back to px.
		this.dialRadius = DensityUtils.dp2px((float) ((DensityUtils.px2dp(Math.min(width, height)/2.25f, this.getContext()))), this.getContext());
		this.centerX = DensityUtils.dp2px(this.width / 2, this.getContext());
		// The pivot is centred horizontally on the bottom edge of the view.
		this.centerY = DensityUtils.dp2px(this.height, this.getContext());
		this.pointerOffset = DensityUtils.dp2px(6, this.getContext());
		this.hubRadius = DensityUtils.dp2px(6, this.getContext());
		
		this.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		loadPointerDrawable();
		drawPointer(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		updateSize(r - l, b - t);
		

	}

	/**
	 * Values above 16 are clamped to 16, the 180 degree end of the dial.
	 */
	public void setValue(float v) { //限制maxvalue
		if (v > 16) {
			maxValue = 16;
		}else{
			maxValue = v;
		}
		startAnimation();
	}

	private void startAnimation() {
		// Removing any pending run first keeps a single chain of posts when setValue is called
		// repeatedly.
		handler.removeCallbacks(animationRunnable);
		animating = true;
		handler.postDelayed(animationRunnable, delay);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// animating stays true after detaching, so a view that was animating resumes when
		// reattached.
		if (animating) {
			startAnimation();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(animationRunnable);
		super.onDetachedFromWindow();
	}

	private Runnable animationRunnable = new Runnable() {

		@Override
		public void run() {
			// While not exactly equal to the target, the value moves 0.16 toward it every 75 ms.
			if (currentValue != maxValue) {
				delay = 75;
				//動畫計算高於值
				if (currentValue < maxValue) {
					currentValue = currentValue + 0.16f;
					invalidate();
					handler.postDelayed(animationRunnable, delay);
				//動畫計算低於值
				} else if(currentValue >= maxValue) {
					currentValue = currentValue - 0.16f;
					invalidate();
					handler.postDelayed(animationRunnable, delay);
				}
			
			} else {
				// At the target r is 1 or 2 and the value jumps 0.16 up or down; the next run
				// steps it back, so the pointer keeps wobbling around the target.
				delay = 300;

				int r = (int)((Math.random()*2) + 1);
				currentValue = (r%2 == 0) ? currentValue + 0.16f : currentValue - 0.16f;
				invalidate();
				handler.postDelayed(animationRunnable, delay);
			}
		};
	};
}
