/*
 * An overlay that shows a spinner, a message and a time-based percentage. startProgress records
 * the start time, sets the percentage text's tag to 1 and starts a thread. Every 300 ms that
 * thread computes elapsed time as a share of timeoutMs and posts the value to the UI. The loop
 * stops once hideProgress, or a resetting updateView, changes the tag. The public methods post
 * their view updates to the UI queue, and visibility changes fade the page in or out.
 */
package com.garmetra.edilife.main.page;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garmetra.edilife.R;

public class WaitingPage extends FrameLayout {
    private ProgressBar progressBar;
    private TextView percentageText;
    private TextView messageText;
    private long startTime;
    private int timeoutMs;
    private int percentage;
    private AlphaAnimation showAnimation;
    private AlphaAnimation hideAnimation;

    public WaitingPage(Context context) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.m_waiting_page, this, true);
        progressBar = (ProgressBar)findViewById(R.id.m_progress);
        percentageText = (TextView)findViewById(R.id.m_progress_txt_percentage);
        messageText = (TextView)findViewById(R.id.m_progress_txt_msg);
    }

    private void updatePercentageText(){
        // Clamps values above 100, which occur once elapsed time passes timeoutMs.
        if(percentage > 100) percentage = 100;
        percentageText.setText(percentage + "%");
        percentageText.setVisibility(View.VISIBLE);
    }

    private void runProgressLoop(){
        while (true){
            // Example: timeoutMs 10,000 with 2,500 ms elapsed gives 25, and 12,000 ms elapsed
            // gives 120, which updatePercentageText then clamps to 100.
            percentage = (int)(((float)(System.currentTimeMillis() - startTime) / timeoutMs)*100);
            percentageText.post(() -> updatePercentageText());
            try { Thread.sleep(300); } catch (InterruptedException e) { e.printStackTrace(); }
            // updateView with resetProgress, or hideProgress, sets the tag to 0 and ends the loop.
            // The tag is checked only after each 300 ms sleep.
            if((int)percentageText.getTag() != 1) break;
        }
    }

    private void setMessageText(String message){
        // A null or empty message shows the default waiting string. The method also makes the
        // whole page visible.
        if(message == null || message.length() == 0) messageText.setText(getResources().getText(R.string.m_waitting));
        else messageText.setText(message);
        messageText.setVisibility(View.VISIBLE);
        setVisibility(View.VISIBLE);
    }

    private void hideView(){
        setVisibility(View.GONE);
    }

    private void updateView(boolean resetProgress, String message){
        // Setting the tag to 0 ends a running progress thread after its next sleep.
        if(resetProgress) {
            percentageText.setVisibility(View.GONE);
            percentageText.setTag(0);
        }

        if(message == null || message.length() == 0) {
            messageText.setText(getResources().getText(R.string.m_waitting));
            messageText.setVisibility(View.VISIBLE);
        } else {
            messageText.setText(message);
            messageText.setVisibility(View.VISIBLE);
        }

        if (getVisibility() != View.VISIBLE){
            setVisibility(View.VISIBLE);
        }
    }

    public void startProgress(int timeoutMs, String message){
        startTime = System.currentTimeMillis();
        this.timeoutMs = timeoutMs;
        percentage = 0;
        // The tag is set before the thread starts, so the loop's int cast of the tag always finds
        // a value.
        percentageText.setTag(1);
        new Thread(() -> runProgressLoop()).start();
        post(() -> setMessageText(message));
    }

    public void hideProgress(){
        // Ends the progress thread after its current sleep, then hides the page on the UI queue.
        percentageText.setTag(0);
        post(() -> hideView());
    }

    public void show(String message){
        showWithReset(message, true);
    }

    public void showWithReset(String message, boolean resetProgress){
        post(() -> updateView(resetProgress, message));
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // The first call only creates both fades and returns without animating. setAnimation runs
        // twice here, which leaves hideAnimation attached. Later calls fade in from 0.1 to 1 over
        // 150 ms when the page is shown, and fade out to 0 over 100 ms otherwise.
        if(showAnimation == null || hideAnimation == null) {
            showAnimation = new AlphaAnimation(0.1f, 1);
            showAnimation.setDuration(150);
            setAnimation(showAnimation);
            hideAnimation = new AlphaAnimation(1, 0f);
            hideAnimation.setDuration(100);
            setAnimation(hideAnimation);
            return;
        }

        if(isShown()) {
            startAnimation(showAnimation);

            progressBar.setAlpha(1f);
            ViewPropertyAnimator animateProgress = progressBar.animate();
            animateProgress.start();
        }else{
            startAnimation(hideAnimation);
            progressBar.animate().cancel();
        }
    }
}
