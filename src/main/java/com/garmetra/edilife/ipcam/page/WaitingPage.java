/*
 * Full-screen waiting overlay with a message line and a percentage text. showMessage and hide only
 * post their work to the view's queue, so callers need not be on the UI thread.
 * onVisibilityChanged then fades the overlay in or out.
 */
package com.garmetra.edilife.ipcam.page;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garmetra.edilife.R;

/**
 * Show waiting overlay with an optional message
 */
public class WaitingPage extends FrameLayout {

    private String tag = "WaitingPage";
    private AlphaAnimation fadeInAnimation;
    private AlphaAnimation fadeOutAnimation;
    public TextView messageText;
    private TextView percentText;

    public WaitingPage(Context context) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.m_waiting_page, this, true);
        percentText = findViewById(R.id.m_progress_txt_percentage);
        messageText = findViewById(R.id.m_progress_txt_msg);
    }

    private void applyHidden() {
        setVisibility(GONE);
    }

    /**
     * The percentage is always hidden. A null or empty message hides the message line too, leaving
     * only the bare overlay.
     */
    private void applyMessage(String msg) {
        percentText.setVisibility(GONE);
        if (msg == null || msg.length() == 0) {
            messageText.setVisibility(GONE);
        } else {
            messageText.setText(msg);
            messageText.setVisibility(VISIBLE);
        }
        setVisibility(VISIBLE);
    }

    public void hide() {
        Log.e(tag, "hide waiting page");
        post(() -> applyHidden());
    }

    public void showMessage(String msg) {
        Log.e(tag, "show waiting page");
        post(() -> applyMessage(msg));
    }

    /**
     * The first call only creates both fades and returns without playing either. Later calls fade
     * in over 150 ms when the reported visibility is VISIBLE, and fade out over 100 ms otherwise.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (fadeInAnimation == null || fadeOutAnimation == null) {
            fadeInAnimation = new AlphaAnimation(0.1f, 1.0f);
            fadeInAnimation.setDuration(150);
            setAnimation(fadeInAnimation);
            fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeOutAnimation.setDuration(100);
            setAnimation(fadeOutAnimation);
            return;
        }
        if (visibility == VISIBLE) {
            startAnimation(fadeInAnimation);
        } else {
            startAnimation(fadeOutAnimation);
        }
    }
}
