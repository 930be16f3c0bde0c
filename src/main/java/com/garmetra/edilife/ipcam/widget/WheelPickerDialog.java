/*
 * A Dialog that passes its touch events to a GestureDetector so the user can drag one or two
 * MyWheelView wheels; the mode decides which wheels exist. onCreate finds the wheels, which needs
 * the content view to be set first, and registers one-time layout listeners that record each
 * wheel's hit rectangle in window pixels. onDown stores the touch-down point and resets any wheel
 * whose rectangle holds it, onScroll drags those wheels, and ACTION_UP in onTouchEvent settles
 * them. In alert, YesNo and password_input modes no wheels are set up, so touches only reach the
 * detector and Dialog's default handling.
 */
package com.garmetra.edilife.ipcam.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;

import com.garmetra.edilife.R;

public class WheelPickerDialog extends Dialog implements GestureDetector.OnGestureListener {
	/**
	 * Both fields stay null unless the mode is weel or single_weel.
	 */
	private MyWheelView hourWheel =null;
	private MyWheelView minuteWheel =null;
	private PickerMode mode;
	/**
	 * All eight bounds start at 0, and the strict comparisons cannot be met by an all-zero
	 * rectangle, so no wheel responds until its layout listener has run.
	 */
	private float hourTop;
	private float hourBottom;
	private float hourLeft;
	private float hourRight;
	private float minuteTop;
	private float minuteBottom;
	private float minuteLeft;
	private float minuteRight;
	/**
	 * The start point of a gesture decides which wheel it drives, for the whole scroll and the
	 * release, whatever the finger does afterwards.
	 */
	private int downX = 0;
	private int downY = 0;

	private GestureDetector gestureDetector;

	public WheelPickerDialog(Context context, int themeResId,PickerMode mode) {
		super(context, themeResId);
		this.mode = mode;
	}

	public enum PickerMode{
		alert,
		YesNo,
		password_input,
		weel,
		single_weel
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onTouchEvent depends on this detector being created here.
		gestureDetector = new GestureDetector(getContext(), this);
		gestureDetector.setIsLongpressEnabled(true);

		if(mode == PickerMode.weel){

			hourWheel = findViewById(R.id.ic_hour_pick);
			minuteWheel = findViewById(R.id.ic_min_pick);

			hourWheel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// The listener waits until the wheel has a nonzero size, then removes itself,
					// so the rectangle is computed only once.
					if (hourWheel.getWidth() == 0 || hourWheel.getHeight() == 0) {
						return; }
					int hourWheelWidth = hourWheel.getWidth();
					int hourWheelHeight = hourWheel.getHeight();
					int parentWidth = getWindow().getDecorView().getWidth();
					int parentHeight = getWindow().getDecorView().getHeight();
					hourTop = 0;
					int halfParentWidth = parentWidth / 2;
					// The hour area ends at the window's centre line. For a width of 1080 and a
					// wheel 300 wide, it spans x = 240 to 540.
					hourLeft = halfParentWidth - hourWheelWidth;
					hourRight = halfParentWidth;
					// The bottom edge is the wheel's lower edge when it is centred vertically. For
					// a height of 800 and a wheel 400 tall, it is 800 − 200 = 600.
					hourBottom = parentHeight-(parentHeight-hourWheelHeight)/2;
					hourWheel.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});

			minuteWheel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (minuteWheel.getWidth() == 0 || minuteWheel.getHeight() == 0) {
						return; }

					int minuteWheelWidth = minuteWheel.getWidth();
					int minuteWheelHeight = minuteWheel.getHeight();
					int parentWidth = getWindow().getDecorView().getWidth();
					int parentHeight = getWindow().getDecorView().getHeight();
					minuteTop = 0;
					int decorViewLeft = parentWidth / 2;
					minuteLeft = decorViewLeft;
					// The minute area starts at the centre line and is as wide as the wheel. For a
					// width of 1080 and a wheel 300 wide, it spans 540 to 840.
					minuteRight = parentWidth-(decorViewLeft-minuteWheelWidth);
					minuteBottom = parentHeight-(parentHeight-minuteWheelHeight)/2;
					minuteWheel.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});
		}else if(mode == PickerMode.single_weel){
			hourWheel = findViewById(R.id.ic_hour_pick);

			hourWheel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (hourWheel.getWidth() == 0 || hourWheel.getHeight() == 0) {
						return; }
					int hourWheelWidth = hourWheel.getWidth();
					int hourWheelHeight = hourWheel.getHeight();
					int parentWidth = getWindow().getDecorView().getWidth();
					int parentHeight = getWindow().getDecorView().getHeight();
					hourTop = 0;
					int halfParentWidth = parentWidth / 2;
					hourLeft = halfParentWidth - hourWheelWidth;
					// With a single wheel, the area runs to the right edge. For the same sizes it
					// spans 240 to 1080.
					hourRight = parentWidth;
					hourBottom = parentHeight-(parentHeight-hourWheelHeight)/2;
					hourWheel.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// The two wheel rectangles are checked separately. A down point exactly on the shared
		// centre line fails both strict tests and drives neither wheel.
		downX = (int)e.getX();
		downY = (int)e.getY();
		if(mode == PickerMode.weel) {

			if(downY>hourTop && downY<hourBottom
					&& downX>hourLeft && downX<hourRight){
				if(hourWheel !=null ){
					hourWheel.resetDrag();
				}
			}
			if(downY>minuteTop && downY<minuteBottom
					&& downX>minuteLeft && downX<minuteRight){
				if(minuteWheel !=null ){
					minuteWheel.resetDrag();
				}
			}
		}else if(mode == PickerMode.single_weel) {
			if(downY>hourTop && downY<hourBottom
					&& downX>hourLeft && downX<hourRight){
				if(hourWheel !=null ){
					hourWheel.resetDrag();
				}
			}
		}

		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if(mode == PickerMode.weel) {

			if(downY>hourTop && downY<hourBottom
					&& downX>hourLeft && downX<hourRight ){
				// Scroll steps of 3 pixels or less are ignored. GestureDetector gives distanceY as
				// the previous y minus the current y, so it is positive when the finger moves up.
				if(hourWheel !=null && Math.abs(distanceY)>3) {
					hourWheel.drag(distanceY);
					hourWheel.redraw();
				}
			}
			if(downY>minuteTop && downY<minuteBottom
					&& downX>minuteLeft && downX<minuteRight){
				if(minuteWheel !=null && Math.abs(distanceY)>3) {
					minuteWheel.drag(distanceY);
					minuteWheel.redraw();
				}
			}
		}else if(mode == PickerMode.single_weel) {
			if(downY>hourTop && downY<hourBottom
					&& downX>hourLeft && downX<hourRight){
				if(hourWheel !=null && Math.abs(distanceY)>3) {
					hourWheel.drag(distanceY);
					hourWheel.redraw();
				}
			}
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector's result is ignored, so its callbacks returning false has no effect on what
		// this method returns.
		gestureDetector.onTouchEvent(event);

		// Only the release settles a wheel, and only the wheel whose rectangle held the down
		// point.
		if(event.getAction() == MotionEvent.ACTION_UP) {
			if (mode == PickerMode.weel) {
				if (downY > hourTop && downY < hourBottom
						&& downX > hourLeft && downX < hourRight) {
					if (hourWheel != null) {
						hourWheel.settleDrag();
					}
				}
				if (downY > minuteTop && downY < minuteBottom
						&& downX > minuteLeft && downX < minuteRight) {
					if (minuteWheel != null) {
						minuteWheel.settleDrag();
					}
				}
			}else if(mode == PickerMode.single_weel){
				if (downY > hourTop && downY < hourBottom
						&& downX > hourLeft && downX < hourRight) {
					if (hourWheel != null) {
						hourWheel.settleDrag();
					}
				}
			}
		}

		// The return value comes from Dialog's own handling, such as cancelling on a touch outside
		// the dialog.
		return super.onTouchEvent(event);
	}
}
