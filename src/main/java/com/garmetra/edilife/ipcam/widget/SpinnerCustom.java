/*
 * A Spinner that returns false from onTouchEvent, so touches never open it directly, and that sets
 * the public clicked flag whenever performClick runs; nothing in this class resets that flag.
 */
package com.garmetra.edilife.ipcam.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Spinner;

@SuppressLint("AppCompatCustomView")
public class SpinnerCustom extends Spinner {

	/**
	 * Set by performClick and never cleared here.
	 */
	public boolean clicked = false;

	public SpinnerCustom(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}


	@Override
	public boolean performClick() {
		clicked = true;
		return super.performClick();
	}


	public SpinnerCustom(Context context, AttributeSet attrs){

		super(context, attrs);

	}


	public SpinnerCustom(Context context, AttributeSet attrs, int defStyle){

		super(context, attrs, defStyle);

	}

}
