/*
 * Keeps a stack of location and device pages in a ViewFlipper and keeps the top bar (title, left,
 * edit and right buttons, and a notify icon) matched to whichever page is current. Button taps go
 * through onBackAction, onEditPressed and onAddPressed, which branch on the current page's class
 * to push a page, pop back with moveToTopPage or showPreviousView, or send a local broadcast. When
 * each out-animation ends, it calls updateTopBarAfterAnim after forward moves or updateTopBar
 * after backward ones, and updateTopBar also drops the pages left above the current one. While
 * resumed, a timer asks LifeManager for a device search at most once a minute on Wi-Fi. onLiveData
 * passes the replies to onDeviceListReceived, which shows the notify icon when devices appear that
 * are not yet stored. The notify icon's tag records whether a search reply is expected, and one
 * Location_DevListPage instance is created in the first onResume and shared by every path.
 */
package com.garmetra.edilife.main.page;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmetra.edilife.MainActivity;
import com.garmetra.edilife.R;
import com.garmetra.edilife.common.db.DatabaseManager;
import com.garmetra.sdk.LifeManager;

import java.util.List;
import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;

import app.dialog.MainMenuDialogFragment;

import app.device.model.LocationList;
import app.device.model.SearchRequest;
import app.device.model.WifiSearchParser;

import app.device.store.DeviceInfo;
import util.AppPreferences;
import util.WifiUtils;

public class MainFragment extends Fragment {

    /**
     * Child order is navigation order. Index 0 is the root page: the list page in wide layout,
     * otherwise the device page. Pushed pages are appended after it.
     */
    private ViewFlipper pageFlipper;
    private TextView titleText;
    private ImageButton leftButton;
    private ImageButton rightButton;
    private ImageButton editButton;
    private ImageView newNotifyIcon;
    private Animation slideInFromLeft;
    private Animation slideOutToRight;
    private Animation slideInFromRight;
    private Animation slideOutToLeft;
    private Animation fadeInAnim;
    private Animation fadeOutAnim;
    private Animation fadeInAltAnim;
    private Animation fadeOutAltAnim;
    /**
     * Created in onResume and cancelled and nulled in onPause, so at most one DeviceScanTask
     * schedule runs while the fragment is resumed.
     */
    private Timer scanTimer;
    private LifeManager lifeManager;
    private DatabaseManager databaseManager;
    /**
     * Follows the start-mode preference in refreshLayout. When true, the list page is the root and
     * the device page is pushed over it. When false, the device page is the root.
     */
    private boolean wideLayout = false;
    /**
     * Set true when a search or Wi-Fi scan leaves devices to report, and cleared in onResume or
     * when a search finds nothing new. Each time the bar is rebuilt for the list page, or for the
     * non-wide device page, the notify icon's visibility is restored from this flag.
     */
    private boolean hasDevices;
    /**
     * Set before the add broadcast is sent and never reset in this class; while it stays true,
     * further add taps send nothing.
     */
    public boolean actionPending = false;
    /**
     * Millisecond timestamp that gates searches. A search needs the clock to be at or past this
     * value plus 60000, so 0 lets the next timer tick search at once.
     */
    private long lastScanTime = 0L;
    /**
     * When set, the next onResume skips resuming updates, restarting the timer and resetting the
     * notify state, and then clears the flag.
     */
    private boolean skipResume = false;
    /**
     * A single instance reused for the whole fragment life. It is added to the flipper either as
     * the root or as a pushed page, and every delegate method checks it for null because it only
     * exists after the first onResume.
     */
    private Location_DevListPage devicePage;

    /**
     * Each removal uses the same position because later children shift down. For index 1 and count
     * 3, the loop runs twice and removes the children first at 1 and 2. It then animates back one
     * page with the default slides.
     */
    private void removeViews(int index, int count) {
        for (int i = index; i < count; i++) {
            pageFlipper.removeViewAt(index);
        }
        showPreviousView(null, null);
    }

    /**
     * This and the two setters below exist so they can be posted as method references. GONE frees
     * the icon's layout space, while INVISIBLE keeps it.
     */
    private void showNewNotify() {
        newNotifyIcon.setVisibility(View.VISIBLE);
    }

    private void hideNewNotify() {
        newNotifyIcon.setVisibility(View.GONE);
    }

    private void makeNewNotifyInvisible() {
        newNotifyIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * The three click handlers map the left, edit and right buttons to back, edit and add.
     */
    private void onLeftClick(View v) {
        onBackAction();
    }

    private void onEditClick(View v) {
        onEditPressed();
    }

    private void onRightClick(View v) {
        onAddPressed();
    }

    /**
     * Runs on the Timer thread. If there is no manager or the fragment is not visible, it zeroes
     * lastScanTime so a search fires on the first tick after the fragment is visible again.
     * Otherwise it searches at most once per 60000 ms and only while connected. For example, with
     * lastScanTime 100000, the next search is at 160000 or later. The timestamp is taken before
     * the Wi-Fi check, so on a non-Wi-Fi network the task also waits another minute.
     */
    private class DeviceScanTask extends TimerTask {
        @Override
        public void run() {
            if (lifeManager == null || !MainFragment.this.isVisible()) {
                lastScanTime = 0L;
                return;
            }
            if (System.currentTimeMillis() >= lastScanTime + 60000L &&
                    WifiUtils.isNetworkConnected(getActivity())) {
                lastScanTime = System.currentTimeMillis();
                if (WifiUtils.getActiveNetworkType(getActivity()) ==
                        ConnectivityManager.TYPE_WIFI) {
                    // Tag 1 marks a pending search reply; onDeviceListReceived ignores any reply
                    // unless it sees this value.
                    newNotifyIcon.setTag(1);
                    hasDevices = false;
                    lifeManager.search();
                }
            }
        }
    }

    /**
     * A drawable or visibility of -1 leaves that property unchanged, but the enabled state is
     * always applied. Callers pass 0 for visibility, which is View.VISIBLE.
     */
    private static void configureButton(int drawable, ImageButton button, int visibility, boolean enable) {
        if (drawable != -1) {
            button.setImageResource(drawable);
        }
        if (visibility != -1) {
            button.setVisibility(visibility);
        }
        button.setEnabled(enable);
    }

    private void showToast(String message) {
        Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Pushes a fresh add page with the default slide animations. The out-slide's end calls
     * updateTopBarAfterAnim, which shows back and done for this page.
     */
    private void showAddPage() {
        Location_AddPage page = new Location_AddPage(pageFlipper.getContext());
        showNextView(page, null, null);
    }

    /**
     * Reached from the add broadcast; posting to the flipper's queue makes the push happen on the
     * UI thread after the current work.
     */
    private void postShowAddPage() {
        postAddPageShow();
    }

    /**
     * Handles the "next" broadcast only while the list page is on top. A missing INDEX extra reads
     * as -1 and does nothing; otherwise the location at that position opens in the device page.
     */
    private void openDevicePageAt(Intent data) {
        newNotifyIcon.setVisibility(View.INVISIBLE);
        Class<?> currentView = pageFlipper.getCurrentView().getClass();
        if (Location_ListPage.class == currentView) {
            int pos = data.getIntExtra("INDEX", -1);
            if (pos >= 0) {
                LocationList.Location2 location =
                        ((Location_ListPage) pageFlipper.getCurrentView()).getItem(pos);
                showDevicePage(location);
            }
        }
    }

    /**
     * Posted to the button's own queue, so the change lands on the UI thread, and several calls
     * for one button apply in the order they were posted.
     */
    private void configureButtonLater(ImageButton button, int drawable, int visibility, boolean enable) {
        button.post(() -> configureButton(drawable, button, visibility, enable));
    }

    private void showToastLater(String message) {
        View view = getView();
        view.post(() -> showToast(message));
    }

    private void postAddPageShow() {
        pageFlipper.post(this::showAddPage);
    }

    /**
     * Uses the fade pair. fadeOutAnim's end listener calls updateTopBarAfterAnim, which for the
     * edit page hides the left and edit buttons and shows done.
     */
    private void openDevListEditPage(LocationList.Location2 location) {
        Location_DevListEditPage page = new Location_DevListEditPage(pageFlipper.getContext());
        page.setLocationData(location);
        showNextView(page, fadeInAnim, fadeOutAnim);
    }

    /**
     * In wide layout, binds the location and pushes the shared page with a slide. Otherwise it
     * clears the location and appends the page without flipping, which is how refreshLayout
     * installs it as the root.
     */
    private void showDevicePage(LocationList.Location2 location) {
        if (wideLayout) {
            devicePage.setLocationData(location);
            showNextView(devicePage, null, null);
        } else {
            devicePage.setLocationData(null);
            pageFlipper.addView(devicePage);
        }
    }

    private void openAddDevPage(LocationList.Location2 location) {
        Location_AddDevPage page = new Location_AddDevPage(pageFlipper.getContext(), location);
        showNextView(page, null, null);
    }

    private void addListPage() {
        Location_ListPage page = new Location_ListPage(pageFlipper.getContext());
        pageFlipper.addView(page);
    }

    /**
     * Returns without doing anything unless it is called on the main looper. The defaults slide in
     * from the right and out to the left, and slideOutToLeft's end runs updateTopBar, which
     * re-enables the buttons it needs and trims the pages above the new current one. All three
     * buttons are disabled first so taps cannot start another move mid-transition. Each visible
     * bar widget plays the out-animation too.
     */
    private void showPreviousView(Animation animIn, Animation animOut) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.w("Warning", "show_Previous must run on main thread");
            return;
        }
        if (animIn == null) {
            animIn = slideInFromRight;
        }
        if (animOut == null) {
            animOut = slideOutToLeft;
        }
        pageFlipper.setInAnimation(animIn);
        pageFlipper.setOutAnimation(animOut);
        pageFlipper.showPrevious();
        leftButton.setEnabled(false);
        editButton.setEnabled(false);
        rightButton.setEnabled(false);
        if (leftButton.isShown()) {
            leftButton.startAnimation(animOut);
        }
        if (editButton.isShown()) {
            editButton.startAnimation(animOut);
        }
        if (rightButton.isShown()) {
            rightButton.startAnimation(animOut);
        }
        if (titleText.isShown()) {
            titleText.startAnimation(animOut);
        }
        if (newNotifyIcon.isShown()) {
            newNotifyIcon.startAnimation(animOut);
        }
    }

    /**
     * The new view is appended at the end before showNext, so the current page is expected to be
     * the last child. The default out-animation, slideOutToRight, calls updateTopBarAfterAnim when
     * it ends. Until then, the buttons stay disabled, as in showPreviousView.
     */
    private void showNextView(View view, Animation animIn, Animation animOut) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.w("Warning", "show_next must run on main thread");
            return;
        }
        if (animIn == null) {
            animIn = slideInFromLeft;
        }
        if (animOut == null) {
            animOut = slideOutToRight;
        }
        pageFlipper.setInAnimation(animIn);
        pageFlipper.setOutAnimation(animOut);
        pageFlipper.addView(view);
        pageFlipper.showNext();
        leftButton.setEnabled(false);
        editButton.setEnabled(false);
        rightButton.setEnabled(false);
        if (leftButton.isShown()) {
            leftButton.startAnimation(animOut);
        }
        if (editButton.isShown()) {
            editButton.startAnimation(animOut);
        }
        if (rightButton.isShown()) {
            rightButton.startAnimation(animOut);
        }
        if (titleText.isShown()) {
            titleText.startAnimation(animOut);
        }
        if (newNotifyIcon.isShown()) {
            newNotifyIcon.startAnimation(animOut);
        }
    }

    /**
     * Finds the last child of pageClass and the last other child whose class matches the current
     * page. If both exist, it posts removal of the children between them and a step back. For
     * children [List, DevList, AddDev] with AddDev current and target DevList, pageIdx is 1 and
     * topIdx is 2, so nothing is removed and the flipper steps back to DevList. updateTopBar then
     * drops AddDev when the slide ends.
     */
    private void moveToTopPage(Class<?> pageClass) {
        int pageIdx = -1;
        int topIdx = -1;

        for (int i = 0; i < pageFlipper.getChildCount(); i++) {
            if (pageClass == pageFlipper.getChildAt(i).getClass()) {
                pageIdx = i;
            } else if (pageFlipper.getCurrentView().getClass() == pageFlipper.getChildAt(i).getClass()) {
                topIdx = i;
            }
        }

        if (topIdx != -1 && pageIdx != -1) {
            int start = pageIdx + 1;
            int end = topIdx;
            pageFlipper.post(() -> removeViews(start, end));
        }
    }

    /**
     * Handles only a reply tagged 1 by DeviceScanTask, and resets the tag to 0 so a second reply
     * for the same search is dropped. It returns early when the wide-layout device page is on top,
     * or when the top page is neither the device page nor the list page out of edit mode.
     */
    private void onDeviceListReceived(byte[] data, int length) {
        if (1 != (int) newNotifyIcon.getTag()) {
            return;
        }
        newNotifyIcon.setTag(0);
        lastScanTime = System.currentTimeMillis();
        Class<?> currentView = pageFlipper.getCurrentView().getClass();
        if (Location_DevListPage.class == currentView) {
            if (wideLayout) {
                return;
            }
        } else {
            currentView = pageFlipper.getCurrentView().getClass();
            if (Location_ListPage.class != currentView ||
                    ((Location_ListPage) pageFlipper.getCurrentView()).editMode) {
                return;
            }
        }
        WifiSearchParser parser = new WifiSearchParser();
        // The first length bytes are decoded with the platform default charset before they are
        // parsed.
        List<SearchRequest> results = parser.parseSearchResults(new String(data, 0, length));
        if (results != null && results.size() > 0) {
            ListIterator<SearchRequest> iterator = results.listIterator();
            List<DeviceInfo> devices = databaseManager.getDevices();
            while (iterator.hasNext()) {
                SearchRequest result = iterator.next();
                // Keeps only results that match the vendor string, are not the one excluded model,
                // and whose MAC matches no stored device; whatever remains is new. For three
                // results (another vendor, a stored MAC, an unknown MAC), one remains and the icon
                // is shown.
                if (!result.searchVendor.equalsIgnoreCase("GARMETRA")) {
                    iterator.remove();
                } else if (result.searchModel.equalsIgnoreCase("EW-7611PM")) {
                    iterator.remove();
                } else {
                    for (int i = 0; i < devices.size(); i++) {
                        DeviceInfo device = devices.get(i);
                        if (result.searchMac.equalsIgnoreCase(device.mac)) {
                            try {
                                // For a stored device whose reply reports protocol version 50000
                                // or higher with a different uid, the new uid is saved and the
                                // device page reloads. A non-numeric version throws, which is
                                // swallowed, and the entry is still removed below.
                                int version = Integer.parseInt(result.searchProtocolVersion);
                                if (version >= 50000 && !result.searchUid.equals(device.duid)) {
                                    device.duid = result.searchUid;
                                    databaseManager.updateDevice(device);
                                    devicePage.reloadDevices();
                                }
                            } catch (Exception e) {
                            }
                            iterator.remove();
                            break;
                        }
                    }
                }
            }
            // If new devices remain, the method returns here and skips the network-type check
            // below.
            if (results.size() > 0) {
                hasDevices = true;
                newNotifyIcon.post(this::showNewNotify);
                lastScanTime = System.currentTimeMillis();
                return;
            }
            newNotifyIcon.post(this::hideNewNotify);
            hasDevices = false;
        }
        // Reached when nothing new remains or the parse gave no results. Off Wi-Fi, restamping the
        // time delays the next attempt by a full minute.
        if (WifiUtils.getActiveNetworkType(getActivity()) != ConnectivityManager.TYPE_WIFI) {
            lastScanTime = System.currentTimeMillis();
        }
    }

    /**
     * Hides the notify icon and, if the add-device page is on top, asks it to refresh its list.
     */
    public void onAddDevResult() {
        newNotifyIcon.post(this::makeNewNotifyInvisible);
        Class<?> currentView = pageFlipper.getCurrentView().getClass();
        if (Location_AddDevPage.class == currentView) {
            Location_AddDevPage page = (Location_AddDevPage) pageFlipper.getCurrentView();
            page.postRefreshList();
        }
    }

    /**
     * Runs when a backward animation ends (slideOutToLeft or fadeOutAltAnim). The list page and
     * the device page get their buttons back, and in narrow layout the notify icon is restored
     * from hasDevices. For other pages the buttons are left as they are. The wide-layout device
     * page shows a back arrow because the list page lies beneath it.
     */
    public void updateTopBar() {
        newNotifyIcon.setVisibility(View.INVISIBLE);
        Class<?> currentView = pageFlipper.getCurrentView().getClass();
        if (Location_ListPage.class == currentView) {
            titleText.setText(R.string.title_home);
            configureButtonLater(leftButton, R.drawable.m_top_menu, 0, true);
            configureButtonLater(editButton, R.drawable.m_top_edit, 0, true);
            configureButtonLater(rightButton, R.drawable.m_top_add, 0, true);
            if (hasDevices) {
                newNotifyIcon.setVisibility(View.VISIBLE);
            } else {
                newNotifyIcon.setVisibility(View.INVISIBLE);
            }
        } else {
            currentView = pageFlipper.getCurrentView().getClass();
            if (Location_DevListPage.class == currentView) {
                titleText.setText(R.string.title_home);
                if (wideLayout) {
                    configureButtonLater(leftButton, R.drawable.m_back, 0, true);
                    configureButtonLater(editButton, R.drawable.m_top_edit, 0, true);
                    configureButtonLater(rightButton, R.drawable.m_top_add, 0, true);
                } else {
                    configureButtonLater(leftButton, R.drawable.m_top_menu, 0, true);
                    configureButtonLater(editButton, R.drawable.m_top_edit, 0, true);
                    configureButtonLater(rightButton, R.drawable.m_top_add, 0, true);
                    if (hasDevices) {
                        newNotifyIcon.setVisibility(View.VISIBLE);
                    } else {
                        newNotifyIcon.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
        // Drop every page stacked after the one now shown
        int firstExistingIdx = -1;
        // Removal does not advance i because the next child shifts into slot i. For [List,
        // DevList, AddDev] with DevList current: List is skipped, DevList sets firstExistingIdx to
        // 1, AddDev is removed at 2, and getChildAt(2) then returns null.
        int i = 0;
        while (pageFlipper.getChildAt(i) != null) {
            if (firstExistingIdx >= 0) {
                pageFlipper.removeViewAt(i);
            } else if (pageFlipper.getCurrentView().getClass() == pageFlipper.getChildAt(i).getClass()) {
                firstExistingIdx = i;
                i++;
            } else {
                i++;
            }
        }
    }

    /**
     * Runs when a forward animation ends (slideOutToRight or fadeOutAnim) and sets the bar for the
     * page just pushed: the add page, the wide-layout device page, the device-list edit page or
     * the add-device page. For any other current page, it only hides the notify icon.
     */
    public void updateTopBarAfterAnim() {
        newNotifyIcon.setVisibility(View.INVISIBLE);
        Class<?> currentView = pageFlipper.getCurrentView().getClass();
        if (Location_AddPage.class == currentView) {
            titleText.setText(R.string.m_location_setting);
            configureButtonLater(leftButton, R.drawable.m_back, 0, true);
            configureButtonLater(editButton, -1, View.INVISIBLE, false);
            configureButtonLater(rightButton, R.drawable.m_done, 0, true);
            return;
        }
        currentView = pageFlipper.getCurrentView().getClass();
        if (Location_DevListPage.class == currentView) {
            if (wideLayout) {
                configureButtonLater(leftButton, R.drawable.m_back, 0, true);
                configureButtonLater(editButton, R.drawable.m_top_edit, 0, true);
                configureButtonLater(rightButton, R.drawable.m_top_add, 0, true);
                return;
            }
        } else {
            currentView = pageFlipper.getCurrentView().getClass();
            if (Location_DevListEditPage.class == currentView) {
                configureButtonLater(leftButton, -1, View.INVISIBLE, false);
                configureButtonLater(editButton, -1, View.INVISIBLE, false);
                configureButtonLater(rightButton, R.drawable.m_done, 0, true);
                return;
            } else {
                currentView = pageFlipper.getCurrentView().getClass();
                if (Location_AddDevPage.class == currentView) {
                    configureButtonLater(leftButton, R.drawable.m_back, 0, true);
                    configureButtonLater(editButton, -1, View.INVISIBLE, false);
                    configureButtonLater(rightButton, R.drawable.m_done, 0, true);
                    return;
                } else {
                    return;
                }
            }
        }
    }

    /**
     * On the list page, a back press in edit mode leaves edit mode the way the done button does;
     * otherwise it exits the app. The device page exits only when it is the flipper's sole child.
     * Every other case goes through onBackAction, including its enabled check.
     */
    public void onBackPressed() {
        Class<?> currentView;
        Log.i("Life cycle-MainFragment", "onBackPressed");
        currentView = pageFlipper.getCurrentView().getClass();
        if (Location_ListPage.class == currentView) {
            if (((Location_ListPage) pageFlipper.getCurrentView()).getEditMode()) {
                onAddPressed();
                return;
            } else {
                ((MainActivity) getActivity()).exitApp();
                return;
            }
        }
        currentView = pageFlipper.getCurrentView().getClass();
        if (Location_DevListPage.class == currentView) {
            if (pageFlipper.getChildCount() == 1) {
                ((MainActivity) getActivity()).exitApp();
                return;
            } else {
                onBackAction();
                return;
            }
        }
        onBackAction();
    }

    /**
     * On the list page, enters edit mode and leaves only the done button. onAddPressed sees edit
     * mode and restores the bar. On the device page, pushes the edit page for the shown location.
     */
    public void onEditPressed() {
        newNotifyIcon.setVisibility(View.INVISIBLE);
        Class<?> currentView = pageFlipper.getCurrentView().getClass();
        if (Location_ListPage.class == currentView) {
            ((Location_ListPage) pageFlipper.getCurrentView()).setEditMode(true);
            configureButtonLater(leftButton, -1, View.INVISIBLE, false);
            configureButtonLater(editButton, -1, View.INVISIBLE, false);
            configureButtonLater(rightButton, R.drawable.m_done, 0, true);
            return;
        }
        currentView = pageFlipper.getCurrentView().getClass();
        if (Location_DevListPage.class == currentView) {
            LocationList.Location2 location = ((Location_DevListPage) pageFlipper.getCurrentView()).getLocationData();
            openDevListEditPage(location);
        }
    }

    /**
     * Does nothing unless the left button is both enabled and shown, so it is ignored during
     * transitions and while edit mode hides that button. The list page, and the device page in
     * narrow layout, open the main menu just below the button. The others pop back: the add page
     * and the wide-layout device page to the list page, and the add-device page to the device
     * page.
     */
    public void onBackAction() {
        if (leftButton.isEnabled() && leftButton.isShown()) {
            Class<?> currentView = pageFlipper.getCurrentView().getClass();
            if (Location_ListPage.class == currentView) {
                MainMenuDialogFragment dialog = new MainMenuDialogFragment();
                dialog.setDeviceMode(wideLayout);
                // The y offset is the button's bottom minus its bottom padding.
                dialog.setYOffset(leftButton.getBottom() - leftButton.getPaddingBottom());
                dialog.show(getFragmentManager(), MainMenuDialogFragment.class.getName());
            } else {
                currentView = pageFlipper.getCurrentView().getClass();
                if (Location_DevListPage.class == currentView) {
                    if (wideLayout) {
                        moveToTopPage(Location_ListPage.class);
                    } else {
                        MainMenuDialogFragment dialog = new MainMenuDialogFragment();
                        dialog.setDeviceMode(wideLayout);
                        dialog.setYOffset(leftButton.getBottom() - leftButton.getPaddingBottom());
                        dialog.show(getFragmentManager(), MainMenuDialogFragment.class.getName());
                    }
                } else {
                    currentView = pageFlipper.getCurrentView().getClass();
                    if (Location_AddPage.class == currentView) {
                        moveToTopPage(Location_ListPage.class);
                    } else {
                        currentView = pageFlipper.getCurrentView().getClass();
                        if (Location_AddDevPage.class == currentView) {
                            moveToTopPage(Location_DevListPage.class);
                        }
                    }
                }
            }
        }
    }

    /**
     * Right-button action for each page. On the list page, and the device page in narrow layout,
     * an add broadcast is sent once while actionPending is false. The add page validates and
     * saves, then returns to the list. The edit page replaces all stored devices with its result
     * and returns using the alternate fade, whose end runs updateTopBar. The add-device page saves
     * locations and steps back. After each save, devicePage reloads its devices.
     */
    public void onAddPressed() {
        Class<?> currentView = pageFlipper.getCurrentView().getClass();
        if (Location_ListPage.class == currentView) {
            Location_ListPage page = (Location_ListPage) pageFlipper.getCurrentView();
            if (page.getEditMode()) {
                page.setEditMode(false);
                configureButtonLater(leftButton, R.drawable.m_top_menu, 0, true);
                configureButtonLater(editButton, R.drawable.m_top_edit, 0, true);
                configureButtonLater(rightButton, R.drawable.m_top_add, 0, true);
                if (hasDevices) {
                    newNotifyIcon.setVisibility(View.VISIBLE);
                } else {
                    newNotifyIcon.setVisibility(View.INVISIBLE);
                }
            } else {
                List<DeviceInfo> devices = databaseManager.getDevices();
                // Adding is refused at 16 or more stored devices; with exactly 16, the overflow
                // toast shows and nothing is sent.
                if (devices.size() >= 16) {
                    showOverflowToast();
                } else if (!actionPending) {
                    actionPending = true;
                    Intent intent = new Intent();
                    intent.setAction("com.garmetra.edilife.mainactivity.callback.action.click.add");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        intent.removeFlags(1);
                        intent.removeFlags(2);
                    }
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }
            }
        } else {
            currentView = pageFlipper.getCurrentView().getClass();
            if (Location_DevListPage.class == currentView) {
                if (wideLayout) {
                    LocationList.Location2 location = ((Location_DevListPage) pageFlipper.getCurrentView()).getLocationData();
                    openAddDevPage(location);
                } else {
                    List<DeviceInfo> devices = databaseManager.getDevices();
                    if (devices.size() >= 16) {
                        showOverflowToast();
                    } else if (!actionPending) {
                        actionPending = true;
                        Intent intent = new Intent();
                        intent.setAction("com.garmetra.edilife.mainactivity.callback.action.click.add");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            intent.removeFlags(1);
                            intent.removeFlags(2);
                        }
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    }
                }
            } else {
                currentView = pageFlipper.getCurrentView().getClass();
                if (Location_AddPage.class == currentView) {
                    Location_AddPage page = (Location_AddPage) pageFlipper.getCurrentView();
                    if (page.validateName()) {
                        page.saveLocation();
                        devicePage.reloadDevices();
                        onBackAction();
                    }
                } else {
                    currentView = pageFlipper.getCurrentView().getClass();
                    if (Location_DevListEditPage.class == currentView) {
                        try {
                            Location_DevListEditPage page = (Location_DevListEditPage) pageFlipper.getCurrentView();
                            databaseManager.replaceAllDevices(page.getResult());
                            // The reload and the start of the backward transition run under a lock
                            // on devicePage. Any exception from saving or reloading is swallowed,
                            // and the page then stays on top.
                            synchronized (devicePage) {
                                devicePage.reloadDevices();
                                showPreviousView(fadeInAltAnim, fadeOutAltAnim);
                            }
                        } catch (Exception e) {
                        }
                        // Zeroing the timestamp lets the next timer tick search again after the
                        // stored devices change.
                        lastScanTime = 0L;
                    } else {
                        currentView = pageFlipper.getCurrentView().getClass();
                        if (Location_AddDevPage.class == currentView) {
                            Location_AddDevPage page = (Location_AddDevPage) pageFlipper.getCurrentView();
                            page.updateDeviceLocations();
                            devicePage.reloadDevices();
                            showPreviousView(null, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Dropped entirely while the fragment is not visible. Event 100 decodes the icon bytes, and
     * the bitmap, which may be null, goes to devicePage. It is recycled right after that call
     * returns, so it is usable only during setDeviceIcon. Any event besides 90 and 100 is
     * forwarded to devicePage unchanged.
     */
    public void onLiveData(final String duid, int eventId, int reqId, byte[] body, int bodyLength, int errorInfo) {
        if (!isVisible()) {
            return;
        }
        // 90: device search results, 100: device icon
        if (eventId == 90) {
            onDeviceListReceived(body, bodyLength);
            return;
        }
        if (eventId == 100) {
            if (bodyLength < 1) {
                return;
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(body, 0, bodyLength);
            if (devicePage != null) {
                devicePage.setDeviceIcon(duid, bitmap, errorInfo);
            }
            if (bitmap != null) {
                bitmap.recycle();
            }
        } else if (devicePage != null) {
            devicePage.handleLiveData(duid, eventId, reqId, body, bodyLength, errorInfo);
        }
    }

    /**
     * Removes every page and rebuilds the root from the start-mode preference. The device page is
     * reset only when the mode actually changes. wideLayout must be updated before showDevicePage,
     * because that method branches on it to decide whether to append the page without flipping.
     */
    public void refreshLayout() {
        pageFlipper.removeAllViews();
        if (AppPreferences.getStartMode(getActivity()) == 1) {
            if (!wideLayout) {
                devicePage.resetDevices();
            }
            wideLayout = true;
            addListPage();
        } else {
            if (wideLayout) {
                devicePage.resetDevices();
            }
            wideLayout = false;
            showDevicePage(null);
        }
    }

    /**
     * These delegates forward device events to devicePage and do nothing before the first onResume
     * creates it.
     */
    public void onActBackStatus(Intent intent) {
        if (devicePage != null) {
            devicePage.setActBackStatus(intent);
        }
    }

    public void onDeviceStatus(String duid) {
        if (devicePage != null) {
            devicePage.updateDeviceStatus(duid);
        }
    }

    /**
     * Photo results matter only to the device-list edit page; on any other page they are ignored.
     */
    public void onIconReceived(Bitmap bitmap, int locFragTag) {
        Class<?> currentView = pageFlipper.getCurrentView().getClass();
        if (Location_DevListEditPage.class == currentView) {
            Location_DevListEditPage page = (Location_DevListEditPage) pageFlipper.getCurrentView();
            page.updateDevicePhoto(bitmap, locFragTag);
        }
    }

    public void onFwUpgrading(Intent intent) {
        if (devicePage != null) {
            devicePage.setFWUpgrading(intent);
        }
    }

    public void onReboot(Intent intent) {
        if (devicePage != null) {
            devicePage.setReboot(intent);
        }
    }

    public void onResetDefault(Intent intent) {
        if (devicePage != null) {
            devicePage.setResetDefault(intent);
        }
    }

    /**
     * Acts only on scan-result broadcasts while the notify icon's tag is 2, and resets the tag to
     * 0 so a second broadcast is ignored. The same page checks as onDeviceListReceived apply. Any
     * filtered scan result sets hasDevices; an empty scan leaves it unchanged.
     */
    private BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            List<ScanResult> scanResult;
            if (!MainFragment.this.isVisible()) {
                return;
            }
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                    && newNotifyIcon != null && newNotifyIcon.getTag() != null) {
                if (2 != (int) newNotifyIcon.getTag()) {
                    return;
                }
                newNotifyIcon.setTag(0);
                Class<?> currentView = pageFlipper.getCurrentView().getClass();
                if (Location_DevListPage.class == currentView) {
                    if (wideLayout) {
                        return;
                    }
                } else {
                    currentView = pageFlipper.getCurrentView().getClass();
                    if (Location_ListPage.class != currentView ||
                            ((Location_ListPage) pageFlipper.getCurrentView()).editMode) {
                        return;
                    }
                }
                scanResult = WifiUtils.getScanResultsFiltered(getActivity(), null);
                if (scanResult != null && scanResult.size() > 0) {
                    hasDevices = true;
                    scanResult.clear();
                }
                if (hasDevices) {
                    newNotifyIcon.setVisibility(View.VISIBLE);
                } else {
                    newNotifyIcon.setVisibility(View.INVISIBLE);
                }
                lastScanTime = System.currentTimeMillis();
            }
        }
    };

    /**
     * Handles the local broadcasts registered in onResume: "next" opens the device page for a list
     * index, "add" pushes the add page, and push notifications go to devicePage when it exists.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            if (!MainFragment.this.isVisible()) {
                return;
            }
            String action = intent.getAction();
            if (action.equals("com.garmetra.edilife.mainfragment.callback.action.next")) {
                openDevicePageAt(intent);
            } else if (action.equals("com.garmetra.edilife.mainfragment.callback.action.add")) {
                postShowAddPage();
            } else if (action.equals("com.garmetra.edilife.gcm.recv.pn") &&
                    devicePage != null) {
                devicePage.onPushNotification(intent);
            }
        }
    };

    /**
     * Binds the bar and the flipper and loads the animations, but creates no pages; onResume does
     * that. The end listeners tie the bar to the page flow: the forward pair (slideOutToRight and
     * fadeOutAnim) calls updateTopBarAfterAnim, and the backward pair (slideOutToLeft and
     * fadeOutAltAnim) calls updateTopBar.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("Life cycle-MainFragment", "onCreateView");
        View view = inflater.inflate(R.layout.m_frame, container, false);

        titleText = view.findViewById(R.id.m_main_frame_top_txt_title);
        leftButton = view.findViewById(R.id.m_main_frame_top_btn_left);
        editButton = view.findViewById(R.id.m_main_frame_top_btn_edit);
        rightButton = view.findViewById(R.id.m_main_frame_top_btn_right);
        pageFlipper = view.findViewById(R.id.m_main_frame_lay_page);
        newNotifyIcon = view.findViewById(R.id.m_main_frame_top_txt_new_notify);

        leftButton.setOnClickListener(this::onLeftClick);
        editButton.setOnClickListener(this::onEditClick);
        rightButton.setOnClickListener(this::onRightClick);

        slideInFromLeft = AnimationUtils.loadAnimation(view.getContext(), R.anim.m_in_from_left);
        slideOutToRight = AnimationUtils.loadAnimation(view.getContext(), R.anim.m_out_to_right);
        slideInFromRight = AnimationUtils.loadAnimation(view.getContext(), R.anim.m_in_from_right);
        slideOutToLeft = AnimationUtils.loadAnimation(view.getContext(), R.anim.m_out_to_left);
        fadeInAnim = AnimationUtils.loadAnimation(view.getContext(), R.anim.m_fade_in);
        fadeOutAnim = AnimationUtils.loadAnimation(view.getContext(), R.anim.m_fade_out);
        // Loaded again from the same resources so the fade used for going back has its own
        // listener, separate from the forward fade's.
        fadeInAltAnim = AnimationUtils.loadAnimation(view.getContext(), R.anim.m_fade_in);
        fadeOutAltAnim = AnimationUtils.loadAnimation(view.getContext(), R.anim.m_fade_out);

        slideOutToRight.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }
            @Override
            public void onAnimationRepeat(Animation animation) { }
            @Override
            public void onAnimationEnd(Animation animation) {
                updateTopBarAfterAnim();
            }
        });
        fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }
            @Override
            public void onAnimationRepeat(Animation animation) { }
            @Override
            public void onAnimationEnd(Animation animation) {
                updateTopBarAfterAnim();
            }
        });
        slideOutToLeft.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }
            @Override
            public void onAnimationRepeat(Animation animation) { }
            @Override
            public void onAnimationEnd(Animation animation) {
                updateTopBar();
            }
        });
        fadeOutAltAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }
            @Override
            public void onAnimationRepeat(Animation animation) { }
            @Override
            public void onAnimationEnd(Animation animation) {
                updateTopBar();
            }
        });

        return view;
    }

    /**
     * When hidden, pauses devicePage with true if the activity's framework fragment manager holds
     * an AddDeviceFragment, and with false otherwise. When shown, resumes it.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.i("Life cycle-MainFragment", "onHiddenChanged=" + hidden);
        if (devicePage == null) {
            return;
        } else if (hidden) {
            if (getActivity().getFragmentManager()
                    .findFragmentByTag(AddDeviceFragment.class.getName()) == null) {
                devicePage.pauseUpdates(false);
                return;
            }
            devicePage.pauseUpdates(true);
            return;
        }
        devicePage.resumeUpdates();
    }

    /**
     * The pause flag depends on whether getSeledIndex returns -1. Stops the scan timer and
     * unregisters both receivers. onResume registers them again, so the two calls must stay
     * paired.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.i("Life cycle-MainFragment", "onPause");
        if (devicePage != null) {
            if (devicePage.getSeledIndex() == -1) {
                devicePage.pauseUpdates(true);
            } else {
                devicePage.pauseUpdates(false);
            }
        }
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
        getActivity().unregisterReceiver(wifiScanReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(actionReceiver);
    }

    /**
     * Registers the receivers and fetches the singletons on every resume. The device page and the
     * root layout are built only on the first resume. Unless markSkipResume was called, it resumes
     * updates, starts the timer, and resets the notify tag and hasDevices.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i("Life cycle-MainFragment", "onResume");

        titleText.setText(getResources().getText(R.string.title_home));

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        getActivity().registerReceiver(wifiScanReceiver, filter);

        IntentFilter analyticsFilter = new IntentFilter();
        analyticsFilter.addAction("com.garmetra.edilife.mainfragment.callback.action.next");
        analyticsFilter.addAction("com.garmetra.edilife.mainfragment.callback.action.add");
        analyticsFilter.addAction("com.garmetra.edilife.gcm.recv.pn");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(actionReceiver, analyticsFilter);

        lifeManager = LifeManager.getInstance();
        databaseManager = DatabaseManager.getInstance(getActivity());
        if (devicePage == null) {
            devicePage = new Location_DevListPage(pageFlipper.getContext());
            refreshLayout();
        }
        if (skipResume) {
            skipResume = false;
        } else {
            devicePage.resumeUpdates();
            if (scanTimer == null) {
                scanTimer = new Timer(true);
                // A daemon timer whose first tick comes after 2000 ms and then every 5000 ms. Each
                // tick still searches only once 60000 ms have passed since lastScanTime.
                scanTimer.schedule(new DeviceScanTask(), 2000L, 5000L);
            }
            newNotifyIcon.setTag(0);
            hasDevices = false;
        }
    }

    public void markSkipResume() {
        skipResume = true;
    }

    /**
     * Posted through the fragment's root view so the toast shows on the UI thread.
     */
    public void showOverflowToast() {
        showToastLater(getResources().getString(R.string.m_devicie_overflow));
    }
}
