/*
 * Abstract FrameLayout base for flipper pages: the fragment drives each page through six hooks.
 * The optional PageCallbacks lets a page load its data each time it comes in.
 */
package com.garmetra.edilife.smartplug.page;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A page of MainFragment's flipper. The fragment sets its title and top buttons when it comes in,
 * refreshes it when the move ends or its data arrives, and hands it the three top buttons.
 */
public abstract class BasePage extends FrameLayout {

    /**
     * A page that asks the device for its data each time it slides in.
     */
    public interface PageCallbacks {
        /**
         * Implemented only by pages that fetch device data when shown.
         */
        void getData();
    }

    public BasePage(Context context) {
        super(context);
    }

    public abstract void setBtnStyle(int style);

    public abstract void setTitle();

    public abstract void refreshView();

    public abstract void onLeftButtonClick();

    public abstract void onEditButtonClick();

    public abstract void onRightButtonClick();
}
