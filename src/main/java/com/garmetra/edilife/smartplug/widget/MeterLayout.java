/*
 * Relative layout that forwards readings to a MeterAnimtion needle held in meterAnimation, when
 * that field is set, and stops the needle's animation loop when the layout leaves the window.
 */
package com.garmetra.edilife.smartplug.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MeterLayout extends RelativeLayout {

	private boolean initialized = false;
	private MeterAnimtion meterAnimation;

	public MeterLayout(Context context) {
		super(context);
		init();
	}

	public MeterLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() throws NullPointerException{
		// Removing the self-reposting runnable here stops it from invalidating the needle after
		// detachment.
		if(meterAnimation != null) meterAnimation.stopAnimation();
		super.onDetachedFromWindow();
	}

	public void setValue(float v) {
		if(meterAnimation != null) meterAnimation.setValue(v);
	}

}
