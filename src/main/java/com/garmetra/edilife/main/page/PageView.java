/*
 * A RelativeLayout subclass that adds only a constructor taking a context.
 */
package com.garmetra.edilife.main.page;

import android.content.Context;
import android.widget.RelativeLayout;

public class PageView extends RelativeLayout {
	public PageView(Context context) {
		super(context);
	}
}
