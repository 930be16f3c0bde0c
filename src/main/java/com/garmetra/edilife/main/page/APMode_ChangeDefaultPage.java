/*
 * Builds a form page for renaming a device and setting a new password, with a surface that shows a
 * device snapshot. The constructor inflates the layout, attaches the input filters and wires the
 * refresh and show-password buttons. validateInput checks the fields, and getDeviceName and
 * getPassword return them as entered. drawSnapshot and drawPlaceholder both paint onto the surface
 * through one cached scale-and-centre matrix built from the first bitmap drawn. getSnapshotFail
 * swaps the surface for a refresh button, and a later drawSnapshot swaps it back. Toasts, focus
 * changes and keyboard hiding are queued with post so they run on the view's UI thread after the
 * current work.
 */
package com.garmetra.edilife.main.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.garmetra.edilife.R;
import com.garmetra.sdk.LifeManager;

import app.model.AppLog;
import app.device.model.DeviceIdRequest;
import app.device.model.JsonUtils;

public class APMode_ChangeDefaultPage extends FrameLayout implements SurfaceHolder.Callback {

    // Drops characters that are not allowed in a device name
    private static class NameCharFilter extends InputFilter.LengthFilter
    {
        /**
         * The count is passed to LengthFilter, but filter below is overridden and never calls the
         * parent, so this class does not limit length itself; the constructor pairs it with a
         * separate LengthFilter for that.
         */
        public NameCharFilter(int count) {
            super(count);
        }

        /**
         * Copies every character of the new text except the nine in the invalid set. Returning
         * null tells the EditText to keep the input unchanged, which happens only when nothing was
         * dropped. Example: typing "a:b" yields "ab".
         */
        @Override
        public CharSequence filter(CharSequence src, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder out = new StringBuilder(end - start);
            boolean fully = true;
            for( int i = start; i < end; ++i)
            {
                char c = src.charAt(i);
                String cs = String.valueOf(c);
                String invalid = "\\/:*?\"<>|";
                if ( !invalid.contains(cs) )
                    out.append(c);
                else
                    fully = false;
            }
            if ( fully )
                return null;
            // For styled input, such as pasted text with spans, each span is copied onto the
            // filtered text with its start and end shifted to where they land after the removals.
            if (src instanceof Spanned) {
                SpannableString spannable = new SpannableString(out);
                Spanned spanned = (Spanned) src;
                for (Object span : spanned.getSpans(start, end, Object.class)) {
                    // keptCount maps a source position to an output position. Example: for src
                    // "a:b" and a span from 0 to 3, the start maps to 0 and the end to 2, the
                    // length of "ab".
                    int s = keptCount(src, start, Math.max(start, spanned.getSpanStart(span)));
                    int e = keptCount(src, start, Math.min(end, spanned.getSpanEnd(span)));
                    spannable.setSpan(span, s, e, spanned.getSpanFlags(span));
                }
                return spannable;
            }
            return out;
        }

        /**
         * Counts the kept characters in src from start up to pos, using the same invalid set as
         * filter; pos equal to start gives 0.
         */
        private int keptCount(CharSequence src, int start, int pos) {
            int n = 0;
            for (int i = start; i < pos; ++i) if ("\\/:*?\"<>|".indexOf(src.charAt(i)) < 0) n++;
            return n;
        }

    }

    private EditText	nameEdit;
    private EditText	passwordEdit;
    private EditText	confirmPasswordEdit;
    private SurfaceView deviceView;
    private ImageButton	refreshButton;
    private ImageButton showPasswordButton;
    /**
     * Only written by setReady and read by isReady; false until setReady is called.
     */
    private boolean	ready = false;

    /**
     * Scale and offsets of the last matrix computed; scale stays 1 when the bitmap already matches
     * the surface in both height and width.
     */
    private float		scale = 1.0f;
    private int			offsetX;
    private int			offsetY;
    /**
     * Null until the first bitmap is drawn; once built it is reused for every later draw, so later
     * changes in surface or bitmap size do not rescale.
     */
    private Matrix		drawMatrix = null;

    private LifeManager lifeManager;
    private int surfaceWidth;
    private int surfaceHeight;

    public APMode_ChangeDefaultPage(Context context, int nameMaxLen, int passwordMaxLen, String deviceID)
    {
        super(context);
        lifeManager = LifeManager.getInstance();
        LayoutInflater.from(context).inflate(
                R.layout.m_ap_mode_change_default_page, this, true);
        deviceView = (SurfaceView) findViewById(R.id.m_ap_mode_change_default_dev_view);
        nameEdit = (EditText) findViewById(R.id.m_ap_mode_change_default_edt_name);
        passwordEdit = (EditText) findViewById(R.id.m_ap_mode_change_default_edt_new_password);
        confirmPasswordEdit = (EditText) findViewById(R.id.m_ap_mode_change_default_edt_confirm_password);
        showPasswordButton = (ImageButton) findViewById(R.id.m_ap_mode_change_default_btn_show_pwd);
        refreshButton = (ImageButton) findViewById(R.id.m_ap_mode_change_default_dev_refresh);
        refreshButton.setOnClickListener((View v) -> {
            refreshSnapshot(deviceID,v);
        });
        // NameCharFilter runs first and strips the invalid characters, then LengthFilter caps what
        // remains at nameMaxLen.
        InputFilter[] nameFilters = {new NameCharFilter(nameMaxLen), new InputFilter.LengthFilter(nameMaxLen)};
        nameEdit.setFilters(nameFilters);
        InputFilter[] passwordFilters = {new InputFilter.LengthFilter(passwordMaxLen)};
        passwordEdit.setFilters(passwordFilters);
        // Both password fields share one filter array, so both are capped at passwordMaxLen.
        confirmPasswordEdit.setFilters(passwordFilters);
        // Registers this page for surface lifecycle events; the callback is removed again in
        // onDetachedFromWindow.
        deviceView.getHolder().addCallback(this);
        // The tag holds the show-password state as a Boolean, starting false (masked), and
        // togglePasswordVisibility flips it.
        showPasswordButton.setTag(false);
        showPasswordButton.setOnClickListener((View button) -> {
             togglePasswordVisibility(button);
        });
    }


    /**
     * Fits the bitmap to the surface height when the heights differ, otherwise to the width when
     * the widths differ, then centres it. Example: a 600x300 surface and a 200x150 bitmap give
     * scale 2, offsetX (600 - 400) / 2 = 100 and offsetY 0. The view's current size is read, so it
     * must already be laid out.
     */
    private void computeDrawMatrix(Bitmap bmp)
    {
        surfaceWidth = deviceView.getWidth();
        surfaceHeight = deviceView.getHeight();
        int bh = bmp.getHeight();
        int bw = bmp.getWidth();
        if ( surfaceHeight<bh || surfaceHeight>bh )
        {
            scale = (float) ((surfaceHeight*1.0) / (bh*1.0));
        }
        else if ( surfaceWidth<bw || surfaceWidth>bw )
        {
            scale = (float) ((surfaceWidth*1.0) / (bw*1.0));
        }

        // The cast applies to the whole difference and the halving is integer division, so an odd
        // leftover pixel rounds toward zero.
        offsetX = (int) (surfaceWidth - (bmp.getWidth() * scale))/2;
        offsetY = (int) (surfaceHeight - (bmp.getHeight() * scale))/2;
        drawMatrix = new Matrix();
        // Scale first, then translate, so the offsets are in surface pixels rather than bitmap
        // pixels.
        drawMatrix.setScale(scale, scale);
        drawMatrix.postTranslate(offsetX, offsetY);
    }


    /**
     * Acts only while the refresh button is hidden, so repeated failures do not redo the swap.
     */
    private void showRefreshButton()
    {
        if (refreshButton.getVisibility() == GONE) {
            refreshButton.setVisibility(VISIBLE);
            deviceView.setVisibility(GONE);
        }
    }


    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }


    /**
     * Wraps the device ID in a request, serializes it to JSON and hands it to the shared
     * LifeManager; no bitmap comes back from this call.
     */
    private void refreshSnapshot(String deviceID,View v)
    {
        DeviceIdRequest deviceIdRequest = new DeviceIdRequest(deviceID);
        String jsonData = JsonUtils.toJson(deviceIdRequest);
        AppLog.e("m_viewRefresh");
        lifeManager.getSnapshot(jsonData);
    }


    /**
     * Flips the Boolean tag, then shows both password fields as plain text when it is true and
     * masks them when false, switching the icon to match.
     */
    private void togglePasswordVisibility(View button) {
        showPasswordButton.setTag(!(boolean)showPasswordButton.getTag());
        if ( true == (Boolean) showPasswordButton.getTag() ) {
            showPasswordButton.setImageResource(R.drawable.m_on);
            passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            confirmPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
        else {
            showPasswordButton.setImageResource(R.drawable.m_off);
            passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            confirmPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }


    /**
     * A null field falls back to the name field. selectAll makes the next keystroke replace the
     * existing text.
     */
    private void focusField(EditText field) {
        if (field == null) {
            field = nameEdit;
        }
        field.requestFocus();
        field.selectAll();
        InputMethodManager imm = (InputMethodManager) field.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(field, 0);
    }


    private void showToast(String message)
    {
        Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


    private void showSurfaceView() {
        refreshButton.setVisibility(GONE);
        deviceView.setVisibility(VISIBLE);
    }

    public String getDeviceName() {
        return nameEdit.getText().toString();
    }

    public String getPassword() {
        return passwordEdit.getText().toString();
    }

    /**
     * Queued with post so the swap to the refresh button runs on the view's UI thread.
     */
    public void getSnapshotFail() {
        post(() -> showRefreshButton());
    }

    /**
     * Checks in order: name present, password present, password at least 8 characters,
     * confirmation present, confirmation equal to password. The first failure shows a toast,
     * focuses that field and returns false. Example: a password of "abc" fails the length check
     * before the confirmation is looked at.
     */
    public boolean validateInput() {
        if (nameEdit.getText().toString().length() == 0) {
            showMessage(
                    getResources().getString(R.string.m_device_name_empty));
            focusFieldLater(nameEdit);
            return false;
        }

        if (passwordEdit.getText().toString().length() == 0) {
            showMessage(
                    getResources().getString(R.string.m_input_password));
            focusFieldLater(passwordEdit);
            return false;
        }

        if (8 > passwordEdit.getText().toString().length()) {
            showMessage(getResources().getString(R.string.m_err_password_len));
            focusFieldLater(passwordEdit);
            return false;
        }

        if (confirmPasswordEdit.getText().toString().length() == 0) {
            showMessage(
                    getResources().getString(R.string.m_input_password));
            focusFieldLater(confirmPasswordEdit);
            return false;
        }

        if (!passwordEdit.getText().toString().equals(confirmPasswordEdit.getText().toString())) {
            showMessage(
                    getResources().getString(R.string.m_incorrect_password));
            // On a mismatch both password fields are cleared so the user retypes both from the
            // first.
            passwordEdit.setText("");
            confirmPasswordEdit.setText("");
            focusFieldLater(passwordEdit);
            return false;
        }

        // All checks passed, so the keyboard is dismissed before returning true.
        postHideKeyboard();

        return true;
    }

    /**
     * Shows the login error and refocuses the password field with its text selected.
     */
    public void showLoginError() {
        showMessage(
                getResources().getString(R.string.m_incorrect_login));
        focusFieldLater(passwordEdit);
    }

    public void postHideKeyboard() {
        post(() -> hideKeyboard());
    }

    public boolean isReady() {
        return ready;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        deviceView.getHolder().removeCallback(this);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // isShown also requires every ancestor to be visible, so focus and the keyboard are
        // requested only when the page is really on screen; any other change hides the keyboard.
        if (visibility == VISIBLE && isShown()) {
            focusFieldLater(nameEdit);
        }
        else {
            postHideKeyboard();
        }
    }

    public void setDeviceName(String name) {
        nameEdit.setText(name);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2)
    {
    }

    /**
     * Paints the new surface white so it shows a blank area until the first bitmap is drawn.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder)
    {
        android.graphics.Canvas canvas = surfaceHolder.lockCanvas();
        canvas.drawColor(0xFFFFFFFF);
        surfaceHolder.unlockCanvasAndPost(canvas);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder)
    {
    }

    /**
     * Deferred with post so focus is requested after the current UI work has finished.
     */
    public void focusFieldLater(EditText field) {
        post(() -> focusField(field));
    }

    public void showMessage(String message) {
        post(() -> showToast(message));
    }

    /**
     * Draws a gray placeholder image with the cached matrix; if no matrix exists yet it is built
     * from this image, and later snapshots reuse that scale.
     */
    public void drawPlaceholder()
    {
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.m_smartplug_gray);

        if (drawMatrix == null) {
            computeDrawMatrix(bmp);
        }

        android.graphics.Canvas canvas = deviceView.getHolder().lockCanvas();
        // lockCanvas returns null when the surface is not available, in which case nothing is
        // drawn.
        if ( canvas != null)
        {
            canvas.drawColor(0xFFFFFFFF);
            canvas.drawBitmap(bmp, drawMatrix, null);
            deviceView.getHolder().unlockCanvasAndPost(canvas);
        }
    }


    /**
     * Stores the flag and hides the surface as INVISIBLE, not GONE, so the GONE check in
     * drawSnapshot does not bring it back.
     */
    public void setReady(boolean ready) {
        this.ready = ready;
        deviceView.destroyDrawingCache();
        deviceView.setVisibility(INVISIBLE);
    }

    public void drawSnapshot(Bitmap bitmap)
    {
        // Null bitmaps are ignored; the first non-null bitmap fixes the matrix when none exists
        // yet.
        if (bitmap != null)
        {
            if (drawMatrix == null) {
                computeDrawMatrix(bitmap);
            }

            // After a failure the surface is GONE; showing it is posted to the UI thread while
            // this call draws on the surface straight away.
            if (deviceView.getVisibility() == GONE) {
                post(() -> showSurfaceView());
            }

            android.graphics.Canvas canvas = deviceView.getHolder().lockCanvas();
            if ( canvas != null) {
                canvas.drawColor(0xFFFFFFFF);
                canvas.drawBitmap(bitmap, drawMatrix, null);
                deviceView.getHolder().unlockCanvasAndPost(canvas);
            }
        }
    }
}
