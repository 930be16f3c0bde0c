/*
 * Hosts a header bar (title, back, edit and right buttons) above a ViewFlipper that stacks pages:
 * an InfoPage first, and a LanguagePage pushed on request. Every page change goes through
 * showNextPage or showPreviousPage. Each of these disables the buttons and slides the header out.
 * The end listeners of the default out animations then restore the title and buttons, and after a
 * backward flip they also trim the stack. Local broadcasts open the language page or go back, and
 * they are received only between onResume and onPause. Going back from the info page is reported
 * to the activity by another local broadcast.
 */
package com.garmetra.edilife.main.page;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmetra.edilife.R;

public class InfoFragment extends Fragment {
    private TextView titleText;
    private ImageButton leftButton;
    private ImageButton editButton;
    private ImageButton rightButton;
    private ViewFlipper flipper;
    private Animation inFromLeft;
    private Animation outToRight;
    private Animation inFromRight;
    private Animation outToLeft;

    /**
     * Every broadcast is dropped while the fragment is not visible, so a hidden instance neither
     * opens pages nor forwards back requests.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isVisible()) {
                return;
            }
            String action = intent.getAction();
            if (action.equals("com.garmetra.edilife.infofragment.action.show.language")) {
                openLanguage();
                return;
            }
            if (action.equals("com.garmetra.edilife.infofragment.action.back")) {
                // The received intent is reused. Its action is rewritten to the activity's
                // select-language callback and the intent is sent on with whatever extras it
                // carried, and only then does the back step run.
                intent.setAction("com.garmetra.edilife.mainactivity.callback.action.select.language");
                // Intent.removeFlags exists only from API 26, hence the version check around it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                handleBack();
            }
        }

    };

    void openLanguage() {
        showLanguagePage();
    }

    /**
     * Finds the child of pageClass and the child whose class matches the current view. If both
     * exist, it posts removal of the pages between them followed by a backward flip. Example: for
     * children [InfoPage, LanguagePage] showing LanguagePage, flipToPage(InfoPage.class) gives
     * target 0 and current 1, so from 1 and to 1 remove nothing and only the flip runs. If the
     * current view already has pageClass, currentIndex stays -1 and nothing happens, because only
     * the else branch sets it.
     */
    private void flipToPage(Class<?> pageClass){
        int targetIndex = -1, currentIndex = -1;
        for (int i = 0; i < flipper.getChildCount(); i++) {
            if ((pageClass == flipper.getChildAt(i).getClass())) {
                targetIndex = i;
            }else {
                if ((flipper.getCurrentView().getClass() == flipper.getChildAt(i).getClass())) {
                    currentIndex = i;
                }
            }
        }
        if (currentIndex != -1 && targetIndex != -1) {
            int from = targetIndex + 1, to = currentIndex;
            // The removal and flip run later on the flipper's UI queue, not inside the current
            // call.
            flipper.post(() -> removeStackedPages(from, to));
        }
    }

    private void removeStackedPages(int from, int to) {
        // Each pass removes the view at index from, because the later children shift down into
        // that slot. The loop therefore deletes to - from views in total.
        for (int i = from; i < to; i++) {
            flipper.removeViewAt(from);
        }
        // With null animations the flip uses inFromRight and outToLeft, and the end listener of
        // outToLeft calls resetToInfoPage.
        showPreviousPage(null, null);
    }

    private void onRightClick(View v) {
        returnToInfo();
    }

    private void onLeftClick(View v) {
        handleBack();
    }

    /**
     * An iconId or visibility of -1 leaves that property unchanged; the enabled state is always
     * applied.
     */
    private static void updateButton(int iconId, ImageButton button, int visibility, boolean isEnabled) {
        if (iconId != -1)
            button.setImageResource(iconId);
        if (visibility != -1)
            button.setVisibility(visibility);
        button.setEnabled(isEnabled);
    }

    private void showLanguagePage() {
        showNextPage(new LanguagePage(getActivity()), null, null);
    }

    /**
     * Applies updateButton later on the button's UI queue rather than immediately.
     */
    private void postButtonState(ImageButton button, int iconId, int visibility, boolean isEnabled) {
        button.post(() -> updateButton(iconId, button, visibility, isEnabled));
    }

    /**
     * Logs a warning and returns when called off the main thread. The buttons stay disabled until
     * an animation-end listener posts new button states, which also stops handleBack from acting
     * mid-transition.
     */
    private void showPreviousPage(Animation inAnimation, Animation outAnimation) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.w("Warning", "show_Previous must run on main thread");
            return;
        }
        if (inAnimation == null)
            inAnimation = inFromRight;
        if (outAnimation == null)
            outAnimation = outToLeft;
        flipper.setInAnimation(inAnimation);
        flipper.setOutAnimation(outAnimation);
        flipper.showPrevious();
        leftButton.setEnabled(false);
        editButton.setEnabled(false);
        rightButton.setEnabled(false);
        // Only header views that are currently visible get the out animation, so hidden edit or
        // right buttons are left alone.
        if (leftButton.getVisibility() == View.VISIBLE)
            leftButton.startAnimation(outAnimation);
        if (editButton.getVisibility() == View.VISIBLE)
            editButton.startAnimation(outAnimation);
        if (rightButton.getVisibility() == View.VISIBLE)
            rightButton.startAnimation(outAnimation);
        if (titleText.getVisibility() == View.VISIBLE)
            titleText.startAnimation(outAnimation);
    }

    /**
     * Appends page to the flipper and moves forward, and like showPreviousPage it must run on the
     * main thread. The defaults are inFromLeft and outToRight, and the end listener of outToRight
     * calls updateLanguageTitle to restore the header.
     */
    private void showNextPage(View page, Animation inAnimation, Animation outAnimation) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.w("Warning", "show_next must run on main thread");
            return;
        }
        if (inAnimation == null)
            inAnimation = inFromLeft;
        if (outAnimation == null)
            outAnimation = outToRight;
        flipper.setInAnimation(inAnimation);
        flipper.setOutAnimation(outAnimation);
        flipper.addView(page);
        flipper.showNext();
        leftButton.setEnabled(false);
        editButton.setEnabled(false);
        rightButton.setEnabled(false);

        if (leftButton.getVisibility() == View.VISIBLE)
            leftButton.startAnimation(outAnimation);
        if (editButton.getVisibility() == View.VISIBLE)
            editButton.startAnimation(outAnimation);
        if (rightButton.getVisibility() == View.VISIBLE)
            rightButton.startAnimation(outAnimation);
        if (titleText.getVisibility() == View.VISIBLE)
            titleText.startAnimation(outAnimation);
    }

    /**
     * When the InfoPage is showing, restores its title and leaves only the enabled back button
     * visible. It then removes every child that follows the first child whose class matches the
     * current view.
     */
    public void resetToInfoPage() {
        Class<?> page_info = InfoPage.class;
        Class<?> currentClass = flipper.getCurrentView().getClass();
        if (page_info == currentClass) {
            titleText.setText(getResources().getText(R.string.m_info));
            postButtonState(leftButton, R.drawable.m_back, View.VISIBLE, true);
            postButtonState(editButton, -1, View.INVISIBLE, false);
            postButtonState(rightButton, -1, View.INVISIBLE, false);
        }

        // remove every page after the current one
        int pos = -1;
        int i = 0;
        // i advances only while searching for the match. After the match, each removal shifts the
        // next child into index i, so i stays put until getChildAt(i) returns null. Example: for
        // [InfoPage, LanguagePage] showing InfoPage, pos becomes 0, i becomes 1, and LanguagePage
        // is removed.
        while (flipper.getChildAt(i) != null) {
            if (pos >= 0) {
                flipper.removeViewAt(i);
            }else if ((flipper.getCurrentView().getClass() == flipper.getChildAt(i).getClass())) {
                pos = i++;
            }else {
                i++;
            }
        }
    }

    /**
     * Runs when outToRight ends. If the LanguagePage is showing, it sets the language title and
     * the same back-only button state used by the info page.
     */
    public void updateLanguageTitle() {
        Class<?> page_language = LanguagePage.class;
        Class<?> currentClass = flipper.getCurrentView().getClass();
        if (page_language == currentClass) {
            titleText.setText(getResources().getText(R.string.m_language));
            postButtonState(leftButton, R.drawable.m_back, View.VISIBLE, true);
            postButtonState(editButton, -1, View.INVISIBLE, false);
            postButtonState(rightButton, -1, View.INVISIBLE, false);
        }

    }

    /**
     * Does nothing while the back button is disabled, as it is during transitions, or while it is
     * not shown. On the InfoPage it asks the activity to leave through a local broadcast, on the
     * LanguagePage it flips back to the InfoPage, and on any other page it does nothing.
     */
    public void handleBack() {
        if (!leftButton.isEnabled()) {
            return;
        }
        if (leftButton.isShown()) {
            Class<?> page_language = InfoPage.class;
            Class<?> currentClass = flipper.getCurrentView().getClass();
            if (page_language == currentClass) {
                Intent intent = new Intent();
                intent.setAction("com.garmetra.edilife.mainactivity.callback.action.leave.info");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            } else {
                page_language = LanguagePage.class;
                currentClass = flipper.getCurrentView().getClass();
                if (page_language == currentClass) {
                    flipToPage(InfoPage.class);
                    return;
                }
            }
        }
    }

    /**
     * Only from the LanguagePage does this flip back to the InfoPage; on other pages it does
     * nothing.
     */
    public void returnToInfo() {
        Class<?> page_language = LanguagePage.class;
        Class<?> currentClass = flipper.getCurrentView().getClass();
        if (page_language == currentClass) {
            flipToPage(InfoPage.class);
            return;
        }
    }

    /**
     * Binds the header views and sets the info-page header state. It then loads the four slide
     * animations, attaches their end listeners and adds the InfoPage as child 0.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.m_info_fragment, container, false);

        titleText = (TextView) rootView
                .findViewById(R.id.m_main_frame_top_txt_title);
        leftButton = (ImageButton) rootView
                .findViewById(R.id.m_main_frame_top_btn_left);

        editButton = (ImageButton) rootView
                .findViewById(R.id.m_main_frame_top_btn_edit);

        rightButton = (ImageButton) rootView
                .findViewById(R.id.m_main_frame_top_btn_right);
        flipper = (ViewFlipper) rootView
                .findViewById(R.id.m_info_fregment_flipper);

        titleText.setText(getResources().getText(R.string.m_info));
        editButton.setVisibility(View.INVISIBLE);
        rightButton.setVisibility(View.INVISIBLE);

        rightButton.setOnClickListener((v)->{onRightClick(v);});

        leftButton.setImageResource(R.drawable.m_back);

        leftButton.setOnClickListener((v)->{onLeftClick(v);});


        inFromLeft = AnimationUtils.loadAnimation(
                rootView.getContext(), R.anim.m_in_from_left);

        outToRight = AnimationUtils.loadAnimation(
                rootView.getContext(), R.anim.m_out_to_right);

        inFromRight = AnimationUtils.loadAnimation(
                rootView.getContext(), R.anim.m_in_from_right);

        outToLeft = AnimationUtils.loadAnimation(
                rootView.getContext(), R.anim.m_out_to_left);

        // outToRight ends forward transitions from showNextPage, so its end restores the header
        // for the page just shown.
        outToRight.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                updateLanguageTitle();

            }
        });
        // outToLeft ends backward transitions, so its end restores the info header and drops the
        // pages stacked after it.
        outToLeft.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                resetToInfoPage();

            }
        });

        // Added as the first child, because refreshInfoPage casts child 0 to InfoPage.
        final InfoPage infoPage = new InfoPage(getActivity());
        flipper.addView(infoPage);

        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // flipper stays null until onCreateView has run. Hiding the fragment returns it to the
        // InfoPage.
        if(hidden && flipper != null)
            flipToPage(InfoPage.class);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the registration made in onResume, so the receiver gets broadcasts only while the
        // fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.garmetra.edilife.infofragment.action.show.language");
        filter.addAction("com.garmetra.edilife.infofragment.action.back");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
    }

    /**
     * Reloads the info title and tells child 0, which onCreateView added as the InfoPage, to
     * refresh its texts.
     */
    public void refreshInfoPage() {
        titleText.setText(getResources().getText(R.string.m_info));
        ((InfoPage)flipper.getChildAt(0)).refreshTexts();
    }
}
