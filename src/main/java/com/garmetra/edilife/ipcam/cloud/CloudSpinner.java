/*
 * A Spinner that ignores its own touch events, so its drop-down opens only through performClick,
 * which also records in clicked that a click happened. closeDropDown calls the Spinner's detach
 * handling directly, which dismisses an open popup while the view stays attached.
 */
package com.garmetra.edilife.ipcam.cloud;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Spinner;

@SuppressLint("AppCompatCustomView")
public class CloudSpinner extends Spinner{
	public boolean clicked = false;

	public CloudSpinner(final Context context) {
		super(context);
	}

	public CloudSpinner(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	public CloudSpinner(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public void closeDropDown(){
		super.onDetachedFromWindow();
	}

	@Override
	public boolean performClick(){
		this.clicked = true;
		return super.performClick();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
		return false;
	}
}
