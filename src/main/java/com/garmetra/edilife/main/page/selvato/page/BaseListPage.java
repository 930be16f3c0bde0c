/*
 * Declares the five hooks that every flipper page must supply. The base class only passes the
 * context on to FrameLayout, and each subclass decides what the hooks do.
 */
package com.garmetra.edilife.main.page.selvato.page;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A page of SelvaToFragment's flipper. The fragment sets its title and top buttons when it comes
 * in, refreshes it when the move ends, and hands it the left (goBack) and right (onHidden) button.
 */
public abstract class BaseListPage extends FrameLayout {

    public BaseListPage(Context context) {
        super(context);
    }

    public abstract void setTitle();

    public abstract void setBtnStyle(int type);

    public abstract void refreshList();

    public abstract void goBack();

    public abstract void onHidden();
}
