/*
 * A LinearLayout whose horizontal position is set as a fraction of its own width rather than in
 * pixels. The width is cached on each size change, and setFractionX multiplies the fraction by it.
 */
package com.garmetra.edilife.main.page;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MainSlidingLinearLayout extends LinearLayout {

    private int width;
    private float fraction;

    public MainSlidingLinearLayout(Context context)
    {
        super(context);
    }

    public MainSlidingLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MainSlidingLinearLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }


    public float getFractionX()
    {
        return fraction;
    }

    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
        this.width = width;
    }

    public void setFractionX(float fraction)
    {
        this.fraction = fraction;
        // With width 400 and fraction -0.5, x becomes -200; before the first size change the width
        // is 0, so x is set to 0.
        setX(width > 0 ? fraction * width : 0);
    }
}
