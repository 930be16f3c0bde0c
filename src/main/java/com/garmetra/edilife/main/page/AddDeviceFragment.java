/*
 * Runs the whole add-device flow as a stack of page views inside one ViewFlipper, with a shared
 * header (title, back, edit, right) whose look and enabled state follow the current page. User
 * actions come in through the header buttons and through local broadcasts sent by child pages. SDK
 * job results come in through onLifeJob, which routes them by the add type selected on
 * AddDevicePage (1, 2 or 3) to one of three handler families. The AP-mode handlers keep their
 * progress in the numeric state of the shared APMode_ScanPage, and most of them act only once that
 * state has reached their step and the job's duid matches. Forward and backward page changes end
 * in animation listeners that set the header and trim pages left behind.
 */
package com.garmetra.edilife.main.page;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmetra.edilife.R;
import com.garmetra.edilife.common.db.DatabaseManager;
import com.garmetra.sdk.LifeManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import app.model.AppLog;

import app.device.model.DeviceConfig;
import app.model2.TunnelSettings;
import app.device.model.DeviceIdRequest;
import app.device.model.DeviceRule;
import app.device.model.DeviceState2;
import app.device.model.JsonUtils;
import app.device.model.LoginRequest;
import app.device.model.NetworkSurveyResponse;
import app.device.model.SearchRequest;
import app.device.model.WifiSearchParser;
import app.device.model.WifiSettingsResponse;

public class AddDeviceFragment extends Fragment {

    /**
     * Log tag taken from the runtime class; only the location-settings logging uses it.
     */
    private final String tag = getClass().getSimpleName();

    // Flippers
    private WaitingPage waitingPage;
    /**
     * Holds the page stack. initPages leaves AddDevicePage at index 0. showNextPage appends pages,
     * and finishPageTransition and removeViewRange remove them. Pages are looked up by comparing
     * each child's runtime class, and findChildOfClass returns the first match, so a second page
     * of the same class would never be returned by it.
     */
    private ViewFlipper pageFlipper;
    /**
     * The four animations are loaded once and shared between the flipper and the header views. The
     * two out animations carry the listeners that complete a transition, so swapping them for
     * other instances would stop updateHeaderForPage and finishPageTransition from running.
     */
    private Animation nextInAnimation;
    private Animation nextOutAnimation;
    private Animation previousInAnimation;
    private Animation previousOutAnimation;

    // Top buttons
    private TextView titleText;
    private ImageView notifyImage;
    /**
     * Each page sets the header buttons' drawable, visibility and enabled flag through
     * setButtonState. showNextPage and show_Previous disable all three until the transition's
     * listener has run.
     */
    private ImageButton leftButton;
    private ImageButton editButton;
    private ImageButton rightButton;

    // Life Manager
    private LifeManager lifeManager;

    // Add Devices Page
    private AddDevicePage addDevicePage;

    // AP mode data
    private APMode_ScanPage apModePage;

    // SQLite
    private DatabaseManager databaseManager;

    // Location
    private LocationManager locationManager;
    /**
     * Scoped to this fragment and also handed to each ManuallyAddScanPage. A nonzero page result
     * set through it makes the fragment leave the flow, via the observer in onCreateView.
     */
    private AddDeviceViewModel viewModel;



    /**
     * Goes back to the page of the given class by removing the pages between it and the current page,
     * if both are in the flipper.
     * @param pageSource : the class of view you want to switch to
     */
    private void switchToPage(Class<?> pageSource) {
        // Example: the children are [AddDevicePage, APMode_ScanPage, APMode_WiFiPasswordPage,
        // APMode_IPPage], APMode_IPPage is current and APMode_ScanPage is the target. That gives
        // frameIndex 1 and switchIndex 3, so only index 2 is removed, and the target then sits
        // just before the current page. A child of the target class never sets switchIndex, so
        // when the target is already current nothing happens. Later matches overwrite earlier
        // ones, so the last child of each class wins.
        int frameIndex = -1;
        int switchIndex = -1;
        for (int i=0; i< pageFlipper.getChildCount(); i++) {
            if (pageSource == pageFlipper.getChildAt(i).getClass()) {
                frameIndex = i;

            } else {
                if (pageFlipper.getCurrentView().getClass() == pageFlipper.getChildAt(i).getClass()) {
                    switchIndex = i;

                }
            }
        }
        // Both indices must be found; if the target or the current page is missing, nothing is
        // removed and no animation runs. The removal is posted, so it runs on the flipper's UI
        // thread after the current event has finished.
        if (switchIndex != -1 && frameIndex != -1) {
            int min = frameIndex+1;
            int max = switchIndex;
            // The bounds are copied into locals so the posted lambda uses the values computed now,
            // not any later state of the flipper.
            pageFlipper.post(() -> {
                this.removeViewRange(min, max);
            });
        }
    }
    /**
     * Removes max - min children, always at index min, because each removal shifts the next child
     * down into that slot; min 2 and max 3 remove one view. The backward move then lands on the
     * target. Its out-animation listener calls finishPageTransition, which deletes the page that
     * was current before.
     */
    private void removeViewRange(int min, int max) {
        for (int i=min ; i<max ; i++) {
            pageFlipper.removeViewAt(min);
        }
        this.show_Previous(null,null);
    }

    /**
     * Returns the first child whose runtime class equals the given class, or null when there is
     * none. Callers that may meet a trimmed page, such as the password and hidden-SSID lookups,
     * check for null.
     */
    private View findChildOfClass(Class<?> pageSource) {
        for (int i=0; i< pageFlipper.getChildCount(); i++) {
            if (pageSource == pageFlipper.getChildAt(i).getClass()) {
                return pageFlipper.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Goes back to the AP scan page and trims the AP pages opened after it.
     */
    private void switchToApModeScan() {
        this.switchToPage(APMode_ScanPage.class);
    }

    private void switchToAddDevicePage() {
        // The selected type is reset to 0 before going back. With type 0, onLifeJob drops every
        // non-search job and wifiScanReceiver is allowed to refresh the list, so the earlier LAN,
        // AP or manual flow stops reacting.
        this.addDevicePage.setSeledType(0);
        this.switchToPage(AddDevicePage.class);
    }

    public void updateHeaderForPage() {
        // Runs when a forward transition's out animation ends. It sets the header for the page now
        // shown and starts that page's first action: the camera, a snapshot or placeholder, field
        // focus, or the command sent by sendDoCommand. showNext has already switched the current
        // view, so getCurrentView returns the new page.
        Class<?> pageSource = pageFlipper.getCurrentView().getClass();
        if (ManuallyAddScanPage.class == pageSource) {

            titleText.setText(getResources().getText(R.string.m_add_manually));
            setButtonState(leftButton, R.drawable.m_back, View.VISIBLE, true);
            setButtonState(editButton, -1, View.INVISIBLE, false);
            setButtonState(rightButton, R.drawable.m_qrcode, View.VISIBLE, true);
            ((ManuallyAddScanPage) pageFlipper.getCurrentView()).startCamera();
        } else if (  LANLoginPage.class ==  pageFlipper.getCurrentView().getClass()) {
            setButtonState(leftButton, R.drawable.m_back, View.VISIBLE, true);
            setButtonState(editButton, -1, View.INVISIBLE, false);
            setButtonState(rightButton, R.drawable.m_done, View.VISIBLE, true);

            pageSource = pageFlipper.getCurrentView().getClass();
            if ( LANLoginPage.class ==  pageSource) {
                titleText.setText(getResources().getText(R.string.m_add_device));
            }

        } else if (ChangeDefaultPage.class == pageFlipper.getCurrentView().getClass()) {

            setButtonState(leftButton, R.drawable.m_back, View.VISIBLE, true);
            setButtonState(editButton, -1, View.INVISIBLE, false);
            setButtonState(rightButton, R.drawable.m_done, View.VISIBLE, true);

        } else if (APMode_ChangeDefaultPage.class == pageFlipper.getCurrentView().getClass()) {
            setButtonState(leftButton, R.drawable.m_back, View.VISIBLE, true);
            setButtonState(editButton, -1, View.INVISIBLE, false);
            setButtonState(rightButton, R.drawable.m_next, View.VISIBLE, true);

            APMode_ChangeDefaultPage changeDefaultPage = (APMode_ChangeDefaultPage) pageFlipper.getCurrentView();
            // A model string that starts with "IC" (indexOf returns 0) starts the snapshot
            // preview. Its frames come back as job 100 in onLifeJob, which keeps requesting frames
            // while this page is current and not ready; other models get a placeholder.
            if (apModePage.getLoginData().basic.model.indexOf("IC")==0) {
                apModePage.requestSnapshot(lifeManager);
            } else {
                changeDefaultPage.drawPlaceholder();
            }
            changeDefaultPage.focusFieldLater(null);

        } else if (APMode_LoginPage.class == pageFlipper.getCurrentView().getClass()) {
            setButtonState(leftButton, R.drawable.m_back, View.VISIBLE, true);
            setButtonState(editButton, -1, View.INVISIBLE, false);
            setButtonState(rightButton, R.drawable.m_next, View.VISIBLE, true);

            ((APMode_LoginPage) pageFlipper.getCurrentView()).focusFieldLater(null);

        } else if (APMode_ScanPage.class == pageFlipper.getCurrentView().getClass()) {

            setButtonState(leftButton, R.drawable.m_back, View.VISIBLE, true);
            setButtonState(editButton, -1, View.INVISIBLE, false);
            setButtonState(rightButton, R.drawable.m_top_refresh, View.VISIBLE, true);

            // The waiting page stays up after this command is sent. On the AP scan page, the
            // success path of callbackSiteSurvey hides it and re-enables refresh.
            APMode_ScanPage currentView = (APMode_ScanPage) pageFlipper.getCurrentView();
            waitingPage.show(null);
            currentView.sendDoCommand(lifeManager, "GARMETRA", "/edilife.cgi");

        } else if (APMode_WiFiPasswordPage.class == pageFlipper.getCurrentView().getClass()) {

            APMode_WiFiPasswordPage currentView = (APMode_WiFiPasswordPage) pageFlipper.getCurrentView();

            setButtonState(leftButton, R.drawable.m_back, View.VISIBLE, true);
            setButtonState(editButton, -1, View.INVISIBLE, false);
            setButtonState(rightButton, R.drawable.m_next, View.VISIBLE, true);

            currentView.focusFieldLater(null);

        } else if (APMode_HiddenSSIDPage.class == pageFlipper.getCurrentView().getClass()) {

            setButtonState(leftButton, R.drawable.m_back, View.VISIBLE, true);
            setButtonState(editButton, -1, View.INVISIBLE, false);
            setButtonState(rightButton, R.drawable.m_next, View.VISIBLE, true);

            ((APMode_HiddenSSIDPage) pageFlipper.getCurrentView()).focusFieldLater(null);

        } else if (APMode_IPPage.class == pageFlipper.getCurrentView().getClass()) {

            setButtonState(leftButton, R.drawable.m_back, View.VISIBLE, true);
            setButtonState(editButton, -1, View.INVISIBLE, false);
            setButtonState(rightButton, R.drawable.m_next, View.VISIBLE, true);

            ((APMode_IPPage) pageFlipper.getCurrentView()).focusFieldLater(null);

        } else if (APMode_ResultPage.class == pageFlipper.getCurrentView().getClass()) {

            // Results 0 and 2 leave only the done button and press it automatically after 2000 ms.
            // Any other result shows only back, which handleBackClick maps to retry paths for
            // results 4 and 6.
            if (apModePage.getResult() == 0 || apModePage.getResult() == 2) {
                setButtonState(leftButton, -1, View.INVISIBLE, false);
                setButtonState(editButton, -1, View.INVISIBLE, false);
                setButtonState(rightButton, R.drawable.m_done, View.VISIBLE, true);
                // The delayed call goes through handleRightClick. On the result page that sends
                // the leave broadcast only while the fragment is visible, so a press that fires
                // after the fragment is hidden does nothing.
                pageFlipper.postDelayed(() -> this.onResultDelayed(), 2000);
            } else {
                setButtonState(leftButton, R.drawable.m_back, View.VISIBLE, true);
                setButtonState(editButton, -1, View.INVISIBLE, false);
                setButtonState(rightButton, -1, View.INVISIBLE, false);
            }

        }
    }

    private void onResultDelayed() {
        this.handleRightClick();
    }



    @Override
    public void dump(@NonNull String prefix, @Nullable FileDescriptor fd, @NonNull PrintWriter writer, @Nullable String[] args) {
        super.dump(prefix, fd, writer, args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // locationManager must be set before initPages, because hasLocationAccess reads it while
        // AddDevicePage is being built.
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        AppLog.e("AddFragment onCreateView");

        this.lifeManager = LifeManager.getInstance();
        this.databaseManager = DatabaseManager.getInstance(getActivity());
        // The observer uses the fragment as its lifecycle owner, so page results are delivered
        // only while the fragment is active. Any nonzero value leaves the add flow.
        viewModel = ViewModelProviders.of(this).get(AddDeviceViewModel.class);
        viewModel.getPageResult().observe(this, (data) -> {
            this.onPageResultChanged(data);
        });
        // 1. create the view
        View view = inflater.inflate(R.layout.m_frame, container, false);

        // 2. locate views
        titleText = view.findViewById(R.id.m_main_frame_top_txt_title);
        leftButton = view.findViewById(R.id.m_main_frame_top_btn_left);
        editButton = view.findViewById(R.id.m_main_frame_top_btn_edit);
        rightButton = view.findViewById(R.id.m_main_frame_top_btn_right);
        pageFlipper = view.findViewById(R.id.m_main_frame_lay_page);
        notifyImage = view.findViewById(R.id.m_main_frame_top_txt_new_notify);

        // 3. setup button listeners
        leftButton.setOnClickListener(this::onLeftButtonClick);
        editButton.setOnClickListener(this::onEditButtonClick);
        rightButton.setOnClickListener(this::onRightButtonClick);

        titleText.setText(getResources().getText(R.string.m_add_device));
        notifyImage.setVisibility(View.GONE);

        // When called with nulls, showNextPage uses the first pair of animations and show_Previous
        // the second pair.
        nextInAnimation = AnimationUtils.loadAnimation(view.getContext(), R.anim.m_in_from_left);
        nextOutAnimation = AnimationUtils.loadAnimation(view.getContext(), R.anim.m_out_to_right);
        previousInAnimation = AnimationUtils.loadAnimation(view.getContext(), R.anim.m_in_from_right);
        previousOutAnimation = AnimationUtils.loadAnimation(view.getContext(), R.anim.m_out_to_left);

        // The same out animation is also started on the visible header views, and
        // updateHeaderForPage runs when it ends. By then showNext has already made the new page
        // current.
        nextOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) {
                updateHeaderForPage();
            }
        });

        // Backward moves end in finishPageTransition. That call also deletes the pages after the
        // current one, which completes the trimming started in switchToPage.
        previousOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) {
                finishPageTransition();
            }
        });

        // The waiting overlay is added to the content frame rather than to the flipper. Page flips
        // therefore leave it in place, and class scans of the flipper never see it.
        waitingPage = new WaitingPage(this.getActivity());
        waitingPage.setVisibility(View.GONE);
        ((FrameLayout)view.findViewById(R.id.m_main_frame_lay_content)).addView(waitingPage);

        // 4. add page
        initPages();
        // If the phone is already on the device's network, the flow starts directly in AP mode
        // (type 2) with a device search; otherwise the normal LAN search starts. The AP search
        // answer reaches callbackSearchResponse through job 90 only while the AP state is 2 or 3.
        if (apModePage.isConnectedToDevWifi()) {
            waitingPage.show(null);

            addDevicePage.setSeledType(2);
            apModePage.setDefault();
            apModePage.checkSimAndConnect();
            apModePage.searchDevices(lifeManager);

        } else {
            startSearch();
        }

        return view;
    }

    /**
     * Starts two searches at once: the platform Wi-Fi scan, whose results arrive through
     * wifiScanReceiver, and the SDK search, whose results arrive as job 90 and fill the list in
     * applyDeviceList.
     */
    private void startSearch() {
        AppLog.e("click_Search");
        waitingPage.show(null);
        // Refresh is greyed and disabled until applyDeviceList restores it after the job 90
        // results arrive.
        setButtonState(rightButton, R.drawable.m_top_refresh_gray, View.VISIBLE, false);
        boolean mHasPermission = hasLocationAccess();
        if (addDevicePage==null) addDevicePage = new AddDevicePage(pageFlipper.getContext(), mHasPermission);
        addDevicePage.startWifiScan();
        lifeManager.search();
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding the fragment returns the stack to AddDevicePage and resets the add type.
        // pageFlipper is still null if the view was never created, hence the check.
        if (hidden) {
            if(pageFlipper!=null){
                this.switchToAddDevicePage();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // This unregisters the scan-results receiver that onResume registered, so the two calls
        // must stay paired.
        getActivity().unregisterReceiver(wifiScanReceiver);

        Class<?> pageSource = pageFlipper.getCurrentView().getClass();
        if (ManuallyAddScanPage.class == pageSource) {
            ManuallyAddScanPage manuallyAddScanPage = (ManuallyAddScanPage) pageFlipper.getCurrentView();
            manuallyAddScanPage.pauseScanning();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers for platform scan results while the fragment is resumed. On AddDevicePage it
        // then restarts the search if location access is now available, for example after coming
        // back from the settings screen that requestLocationPermission opens.
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        getActivity().registerReceiver(wifiScanReceiver, filter);

        Class<?> pageSource = pageFlipper.getCurrentView().getClass();
        if (ManuallyAddScanPage.class == pageSource) {
            ManuallyAddScanPage manuallyAddScanPage = (ManuallyAddScanPage) pageFlipper.getCurrentView();
            manuallyAddScanPage.resumeScanning();
        } else if (AddDevicePage.class == pageSource) {
            AddDevicePage addPage = (AddDevicePage) pageFlipper.getCurrentView();
            // Without location access the page is left as it is, and no search starts.
            boolean hasLocationAccess =  this.hasLocationAccess();
            if(hasLocationAccess){
                addPage.showWifiPage();
                this.startSearch();
            }
        }
    }

    @Override
    public void onStart() {
        AppLog.e("AddFragment onStart");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.garmetra.edilife.addfragment.callback.action.next");
        filter.addAction("com.garmetra.edilife.mainframe.callback.action.wifi.connect");
        filter.addAction("com.garmetra.edilife.mainframe.callback.action.wifi.restore");
        filter.addAction("com.garmetra.edilife.mainframe.callback.action.loacal.permission");
        // Child pages reach the fragment through these local broadcasts for as long as it is
        // started; onStop unregisters the same receiver.
        LocalBroadcastManager.getInstance(this.requireActivity()).registerReceiver(actionReceiver, filter);

        super.onStart();
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(this.requireActivity()).unregisterReceiver(actionReceiver);

        super.onStop();
    }

    /**
     * callback functions
     */

    private BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Scan results are ignored while the fragment is not visible.
            if (!AddDeviceFragment.this.isVisible()) {
                return;
            }
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {

                Class<?> pageSource = pageFlipper.getCurrentView().getClass();

                if (AddDevicePage.class == pageSource) {
                    // The list refreshes only for type 0, when no add type is in progress, and
                    // each scan-results broadcast also repeats the SDK search.
                    if (addDevicePage.getSeledType() == 0) {
                        addDevicePage.updateWifiItems();
                        lifeManager.search();
                    }
                }
            }
        }
    };

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Broadcasts from pages that are still in the stack are ignored while the fragment is
            // hidden.
            if (!AddDeviceFragment.this.isVisible()) {
                return;
            }
            String action = intent.getAction();
            if (action.equals("com.garmetra.edilife.addfragment.callback.action.next")) {
                onChildPageNext();
            } else if (action.equals("com.garmetra.edilife.mainframe.callback.action.wifi.connect")) {
                onChildWifiConnect();
            } else if (action.equals("com.garmetra.edilife.mainframe.callback.action.wifi.restore")) {
                onChildWifiRestore();
            } else if (action.equals("com.garmetra.edilife.mainframe.callback.action.loacal.permission")) {
                requestLocationPermission();
            }
        }
    };

    public void requestLocationPermission() {
        // shouldShowRequestPermissionRationale returns false both when the permission is granted
        // and when no rationale is due, so the granted check separates the two cases. If the
        // permission is not granted, the app's details screen opens. If it is granted, the
        // location-service check follows. When a rationale is due, the system dialog is requested
        // with code 203, and its result goes to the activity.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Let the user grant the permission in the app settings.
                Uri uri = Uri.parse("package:" + getActivity().getPackageName());
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri));

            } else {
                // Permission has already been granted
                startLocationCheck();
            }
        } else {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    203);
        }
    }

    /**
     * Looks up its own LocationManager and asks for a settings change only when the GPS provider
     * is off, whereas hasLocationAccess also accepts the network provider.
     */
    public void startLocationCheck() {
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            this.requestLocationSettings(getActivity());
        }
    }

    /**
     * callback private functions
     */

    private void onChildPageNext() {
        // Handles the next step from the current page. On AddDevicePage it acts on the selected
        // type; on the AP scan page it acts on the chosen network entry. A next broadcast from any
        // other page does nothing.
        AppLog.e("onReceiveChildPageNext " + pageFlipper.getCurrentView().getClass().getSimpleName());

        Class<?> pageSource = pageFlipper.getCurrentView().getClass();
        if (AddDevicePage.class == pageSource) {
            // LAN add: the connect result arrives as job 1 in callbackAddDeviceJob, which then
            // logs in with the same default user and password that go into the rule here.
            if (1 == addDevicePage.getSeledType()) {
                waitingPage.show(null);
                String duid = addDevicePage.getSeledDUID();
                String macAddr = addDevicePage.getSeledMacAddr();

                // The rule is built from the selected device's DUID and MAC together with fixed
                // credentials, then serialised to JSON for lifeManager.connect.
                DeviceRule deviceRule = new DeviceRule(duid, "GARMETRA", "www.cloud.example", macAddr, "admin", "1234", 6);
                String json = JsonUtils.toJson(deviceRule);
                lifeManager.connect(json);

            } else if (2 == addDevicePage.getSeledType()) {
                // AP add: every header button is hidden, and the waiting text names the chosen
                // SSID while the phone joins the device network. The outcome arrives as the
                // wifi.connect broadcast, which onChildWifiConnect handles.
                String msg = String.format(this.getResources().getString(R.string.m_connect_to), addDevicePage.getSeledSSID());

                setButtonState(leftButton, -1, View.INVISIBLE, false);
                setButtonState(editButton, -1, View.INVISIBLE, false);
                setButtonState(rightButton, -1, View.INVISIBLE, false);

                waitingPage.show(msg);

                if (apModePage == null) {
                    Context mActivity = pageFlipper.getContext();
                    apModePage = new APMode_ScanPage(mActivity);
                }
                apModePage.setDefault();
                apModePage.setDevSSID(addDevicePage.getSeledSSID());
                apModePage.connectWifiIfNeeded();

            } else if (3 == addDevicePage.getSeledType()) {
                // Manual add needs the camera. Without the permission, the request is made with
                // code 202 and its result goes to the activity; with it, the scanner page opens at
                // once.
                if (ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this.getActivity(),
                            new String[] {Manifest.permission.CAMERA}, 202);
                } else {
                    postShowManualAddPage();
                }
            }
        } else {
            pageSource = pageFlipper.getCurrentView().getClass();
            if (APMode_ScanPage.class == pageSource) {


                APMode_ScanPage apPageTmp = (APMode_ScanPage) pageFlipper.getCurrentView();
                NetworkSurveyResponse.WifiSurveyEntry seledData = apPageTmp.getSeledData();
                String model = apPageTmp.getLoginData().basic.model;

                // An entry with channel or signal equal to -1 goes to APMode_HiddenSSIDPage, where
                // the SSID, channel and security are entered by hand.
                if (seledData.channel == -1 || seledData.signal == -1) {
                    this.postShowHiddenSsidPage(model);

                } else {
                    // An encryption value equal to "NONE", ignoring case, skips the password page
                    // and sends the setup at once.
                    boolean isNoSecurity = seledData.encryption.toUpperCase().equals("NONE");

                    // select security type
                    if (isNoSecurity) {
                        setButtonState(leftButton, -1, View.INVISIBLE, false);
                        setButtonState(editButton, -1, View.INVISIBLE, false);
                        setButtonState(rightButton, -1, View.INVISIBLE, false);

                        // All header buttons are hidden while the progress runs. The setup goes
                        // out with key index -1, no password and 0 in the seventh argument; that
                        // argument is 1 only in the calls that also pass the IP page's address,
                        // mask, gateway and DNS.
                        waitingPage.startProgress(90000, null);
                        apModePage.setDeviceFromSelection(lifeManager, "GARMETRA", "/edilife.cgi", -1, null, 0, null, null, null, null);
                    } else {
                        // with security
                        this.postShowWifiPasswordPage(apPageTmp.getSeledData());
                    }
                }

            }
        }
    }

    private void onChildWifiConnect() {

        Class<?> pageSource;

        // Runs when the phone's attempt to join the device network has finished. From state 2 the
        // AP flow continues. At exactly state 2 it moves to state 3 and searches, which lets the
        // job 90 answer through the state filter in onLifeJob. At later states it reconnects to
        // the device by IP, disconnecting first from state 5 up.
        if (apModePage != null && (apModePage.getState() >= 2)) {
            if (apModePage.isConnectedToDevWifi()) {
                if (apModePage.getState() == 2) {

                    // Below API 29 (Build.VERSION_CODES.Q), checkSimAndConnect runs before the
                    // state change; from API 29 on it is skipped.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        apModePage.checkSimAndConnect();
                    }

                    apModePage.setState(3);
                    apModePage.searchDevices(lifeManager);

                } else {
                    if (apModePage.getState() >= 5) {
                        apModePage.disconnectDevice(lifeManager);
                    }
                    apModePage.connectByIp(lifeManager, "GARMETRA");
                }
            } else {
                // The phone is not on the device network, so restoreWifiAsync starts and the flow
                // goes no further here.
                Log.e("AP Mode", "connect to device WiFi Failed");
                apModePage.restoreWifiAsync();
            }
            return;
        }


        // With no AP flow under way (apModePage null, or state below 2), only AddDevicePage
        // reacts: the wait ends, the failure toast shows and the normal header returns.
        pageSource = pageFlipper.getCurrentView().getClass();
        if (AddDevicePage.class == pageSource) {
            waitingPage.hideProgress();
            addDevicePage.showUnableConnectToast();

            setButtonState(leftButton, R.drawable.m_back, View.VISIBLE, true);
            setButtonState(editButton, -1, View.INVISIBLE, false);
            setButtonState(rightButton, R.drawable.m_top_refresh, View.VISIBLE, true);

        } else {
            Log.e("AP Mode", "onReceiveChildWiFiConnect err");
        }

    }

    /**
     * Tells the host activity through a local broadcast that the add flow is over. Back on
     * AddDevicePage, every successful LAN or manual save, a nonzero view-model result and done on
     * the AP result page all end here.
     */
    private void sendLeaveAddBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.garmetra.edilife.mainactivity.callback.action.leave.add");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    private void onChildWifiRestore() {

        Class<?> pageSource ;

        // Runs when the wifi.restore broadcast arrives. With no AP page it just returns to
        // AddDevicePage. State 12 marks a finished AP setup and shows the result after a wait. Any
        // state from 1 up returns to AddDevicePage with type 0.
        AppLog.e("onReceiveChildWiFiRestore state=" + ((apModePage == null) ? "null" : apModePage.getState()));
        if (apModePage == null) {
            pageSource = pageFlipper.getCurrentView().getClass();
            if (AddDevicePage.class == pageSource) {

                setButtonState(leftButton, R.drawable.m_back, View.VISIBLE, true);
                setButtonState(editButton, -1, View.INVISIBLE, false);
                setButtonState(rightButton, R.drawable.m_top_refresh, View.VISIBLE, true);

            } else {
                switchToAddDevicePage();
            }

            waitingPage.hideProgress();
            return;
        }

        // waitAndShowResult sleeps, so it runs on a new thread and posts the result page back to
        // the flipper instead of blocking the UI thread.
        if (apModePage.getState() == 12) {
            new Thread(() -> this.waitAndShowResult()).start();

        } else if (apModePage.getState() >= 1) {

            pageSource = pageFlipper.getCurrentView().getClass();
            if (AddDevicePage.class == pageSource) {

                setButtonState(leftButton, R.drawable.m_back, View.VISIBLE, true);
                setButtonState(editButton, -1, View.INVISIBLE, false);
                setButtonState(rightButton, R.drawable.m_top_refresh, View.VISIBLE, true);

            } else {
                switchToAddDevicePage();
            }

            AppLog.e("onReceiveChildWiFiRestore m_pageWaiting");
            waitingPage.hideProgress();

            addDevicePage.setSeledType(0);
            // handleBackClick sets state 1 before it starts restoreWifiAsync, so a restore after
            // the user backs out shows no failure toast. Every other state from 2 up shows it.
            if (apModePage.getState() != 1) {
                addDevicePage.showUnableConnectToast();
            }

        } else {
            Log.e("AP Mode", "onReceiveChildWiFiRestore err");
        }
    }


    /**
     * Only RESOLUTION_REQUIRED leads to an action: it shows the system dialog with request code
     * 204, and the result goes to the activity. SUCCESS and SETTINGS_CHANGE_UNAVAILABLE are only
     * logged.
     */
    private void onLocationSettingsResult(LocationSettingsResult result) {
        final Status status = result.getStatus();
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                // All location settings are satisfied.
                Log.i(tag, "All location settings are satisfied.");
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                // Location settings are not satisfied. But could be fixed by showing the user
                // a dialog.
                Log.i(tag, "Location settings are not satisfied. Show the user a dialog to " +
                        "upgrade location settings ");

                try {
                    // Show the dialog by calling startResolutionForResult().
                    status.startResolutionForResult(
                            this.getActivity(),
                            204);
                } catch (IntentSender.SendIntentException e) {
                    // Ignore the error.
                    Log.i(tag, "PendingIntent unable to execute request.");
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                // Location settings are not satisfied. However, we have no way to fix the
                // settings so we won't show the dialog.
                Log.i(tag, "Location settings are inadequate, and cannot be fixed here. " +
                        "Dialog not created.");
                break;
        }
    }

    /**
     * A new client is built and connected for each check. The settings query then runs with a
     * single high-accuracy request, and its result comes back through onLocationSettingsResult.
     */
    private void requestLocationSettings(Context c) {
        final GoogleApiClient mClient = new GoogleApiClient.Builder(c)
                .addApi(LocationServices.API)
                .build();
        mClient.connect();

        LocationRequest locationRequest = LocationRequest.create();

        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Interval 10000 ms and fastest interval 5000 ms; these values describe the request for
        // the settings check only, and no location updates are requested here.
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);

        LocationServices.SettingsApi.checkLocationSettings(mClient, builder.build())
                .setResultCallback(this::onLocationSettingsResult);
    }

    private static void applyButtonState(int perDrawable, ImageButton button, int visibility, boolean isEnabled) {
        // -1 for the drawable or the visibility leaves that property unchanged. -1 cannot clash
        // with a visibility value, because View.VISIBLE, INVISIBLE and GONE are 0, 4 and 8. The
        // enabled flag is always applied.
        if (perDrawable != -1) {
            button.setImageResource(perDrawable);
        }
        if (visibility != -1) {
            button.setVisibility(visibility);
        }
        button.setEnabled(isEnabled);
    }
    /**
     * Posts the change to the button's queue, so it can be called from threads other than the UI
     * thread. The change lands after any code already running on the UI thread, such as a
     * transition in progress.
     */
    private void setButtonState(ImageButton button, int perDrawable, int visibility, boolean isEnabled) {
        button.post(() -> {
            applyButtonState(perDrawable, button, visibility, isEnabled);
        });
    }

    private void initPages() {
        // Resets the stack to a single AddDevicePage with type 0. The AP scan page is created
        // detached with state 0. Only showApScanPage adds it to the flipper, but onCreateView, the
        // button handlers and the AP callbacks use it from the start.
        pageFlipper.removeAllViews();
        // add page
        boolean hasLocationAccess = hasLocationAccess();
        addDevicePage = new AddDevicePage(pageFlipper.getContext(), hasLocationAccess);
        addDevicePage.setSeledType(0);
        pageFlipper.addView(addDevicePage);
        // create page
        apModePage = new APMode_ScanPage(pageFlipper.getContext());
        apModePage.setState(0);

        setButtonState(leftButton, R.drawable.m_back, View.VISIBLE, true);
        setButtonState(editButton, -1, View.GONE, false);
        setButtonState(rightButton, R.drawable.m_top_refresh, View.VISIBLE, true);
    }

    /**
     * True only when fine location is granted and either the GPS or the network provider is on.
     * The result decides how AddDevicePage is built and whether onResume restarts the search.
     */
    private boolean hasLocationAccess() {
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Any nonzero page result leaves the flow; 0 does nothing.
     */
    private void onPageResultChanged(Integer pageResult) {
        if (pageResult != 0) {
            this.sendLeaveAddBroadcast();
        }
    }

    private void onLeftButtonClick(View view) {
        this.handleBackClick();
    }

    public void handleBackClick() {
        // The back action runs only while the back button is enabled and shown. This also blocks
        // it during transitions, because showNextPage and show_Previous disable it until the
        // transition completes.
        if (leftButton.isEnabled() && leftButton.isShown()) {
            Class<?> pageSource = pageFlipper.getCurrentView().getClass();
            // On the first page, back leaves the add flow. Elsewhere the branch depends on the
            // selected type, and a type without its own branch simply goes back one page.
            if (AddDevicePage.class == pageFlipper.getCurrentView().getClass()) {
                this.sendLeaveAddBroadcast();

            } else if (1 == addDevicePage.getSeledType()) {
                // LAN add goes straight back to AddDevicePage and trims LANLoginPage or
                // ChangeDefaultPage on the way.
                this.switchToAddDevicePage();

            } else if (3 == addDevicePage.getSeledType()) {

                // manual add
                pageSource = pageFlipper.getCurrentView().getClass();
                if (ManuallyAddScanPage.class == pageSource) {
                    ((ManuallyAddScanPage) pageFlipper.getCurrentView()).releaseCamera();
                } else {
                    pageSource = pageFlipper.getCurrentView().getClass();
                    if (ChangeDefaultPage.class == pageSource) {
                        // On ChangeDefaultPage the device is still connected from the manual
                        // login, because job 10 success keeps the session open. It is disconnected
                        // using the DUID held by the scanner page, which is still in the stack.
                        ManuallyAddScanPage manuallyAddScanPage = (ManuallyAddScanPage) findChildOfClass(ManuallyAddScanPage.class);
                        // disconnect from device
                        String deviceId = JsonUtils.toJson(new DeviceIdRequest(manuallyAddScanPage.getDUID()));
                        lifeManager.disconnect(deviceId);
                    }
                }
                this.switchToAddDevicePage();

            } else if (2 == addDevicePage.getSeledType()) {

                pageSource = pageFlipper.getCurrentView().getClass();
                // Leaving the AP change-default page ends the device session. The waiting page
                // shows if the phone is on the device network or the flow has reached state 5. The
                // device is disconnected when reachable. State 1 is set before the restore, so
                // onChildWifiRestore returns to AddDevicePage without the failure toast.
                if (APMode_ChangeDefaultPage.class == pageSource) {
                    ((APMode_ChangeDefaultPage) pageFlipper.getCurrentView()).postHideKeyboard();

                    if (apModePage != null) {
                        if (apModePage.isConnectedToDevWifi() || apModePage.getState() >= 5) {
                            waitingPage.show(null);

                            if (apModePage.isConnectedToDevWifi()) {
                                apModePage.disconnectDevice(lifeManager);
                            }
                        }
                        apModePage.setState(1);
                        apModePage.restoreWifiAsync();
                    }


                    //back to ap scan
                } else if (APMode_LoginPage.class == pageSource) {
                    ((APMode_LoginPage) pageFlipper.getCurrentView()).hideKeyboardLater();


                    // From the AP login page the session is only torn down from state 5 up; below
                    // that, this back press changes nothing.
                    if (apModePage != null && apModePage.getState() >= 5) {

                        waitingPage.show(null);

                        if (apModePage.isConnectedToDevWifi()) {
                            apModePage.disconnectDevice(lifeManager);
                        }
                        apModePage.setState(1);
                        apModePage.restoreWifiAsync();
                    }
                } else if (APMode_ScanPage.class == pageSource) {
                    // Backing out of the AP scan page always ends the session: disconnect if on
                    // the device network, then state 1 and a restore.
                    waitingPage.show(null);

                    if (apModePage.isConnectedToDevWifi()) {
                        apModePage.disconnectDevice(lifeManager);
                    }
                    apModePage.setState(1);
                    apModePage.restoreWifiAsync();

                } else if (APMode_WiFiPasswordPage.class == pageSource) {
                    // The password, IP and hidden-SSID pages all go back to the AP scan page and
                    // trim whatever was opened after it.
                    switchToApModeScan();

                } else if (APMode_IPPage.class == pageSource) {
                    switchToApModeScan();

                } else if (APMode_HiddenSSIDPage.class == pageSource) {
                    switchToApModeScan();

                } else if (APMode_ResultPage.class == pageSource) {

                    // On the result page, back depends on the stored result. Each retry sets state
                    // 8; if a reconnect happens later, callbackLogin maps state 8 to repeating
                    // sendDoCommand.
                    if (apModePage.getResult() == 2) {
                        apModePage.setState(8);
                        switchToApModeScan();

                    } else if (apModePage.getResult() == 4) {
                        waitingPage.hideProgress();

                        apModePage.setState(8);

                        // Result 4 repeats the same network choice. Hidden networks reopen the
                        // hidden-SSID page. Open networks resend at once with key index 1. Secured
                        // networks go back to the password page if it is still in the stack.
                        String model = apModePage.getLoginData().basic.model;
                        NetworkSurveyResponse.WifiSurveyEntry surveyData = apModePage.getSeledData();
                        if (surveyData.channel == -1 || surveyData.signal == -1) {
                            this.postShowHiddenSsidPage(model);

                        } else if (apModePage.getSeledData().encryption.equalsIgnoreCase("NONE")) {

                            waitingPage.startProgress(90000, null);
                            apModePage.setDeviceFromSelection(lifeManager, "GARMETRA", "/edilife.cgi", 1, null, 0, null, null, null, null);
                            Log.e("AP Mode", "unknown password error");

                        } else {
                            // go back to the password page if it is still in the flipper
                            APMode_WiFiPasswordPage passwordPage = (APMode_WiFiPasswordPage) findChildOfClass(APMode_WiFiPasswordPage.class);
                            if (passwordPage != null) {
                                this.switchToPage(APMode_WiFiPasswordPage.class);
                                passwordPage.focusFieldLater(null);
                            } else {
                                Log.e("AP Mode", "Can not find password page");
                            }
                        }

                    } else if (apModePage.getResult() == 6) {
                        // Result 6 opens the IP page, whose right button resends the setup with
                        // static address values.
                        apModePage.setState(8);
                        this.postShowIpPage();
                    }
                }
            } else {

                this.postShowPreviousPage();
            }
        }
    }

    private void onEditButtonClick(View view) {
        this.handleEditClick();
    }

    public void handleEditClick() {
    }

    private void onRightButtonClick(View view) {
        this.handleRightClick();
    }

    public void handleRightClick() {
        Class<?> pageSource;

        // On AddDevicePage the right button is refresh. If the phone is already on the device
        // network, it starts AP mode instead, the same start as in onCreateView.
        if (AddDevicePage.class == pageFlipper.getCurrentView().getClass()) {

            if (apModePage.isConnectedToDevWifi()) {
                waitingPage.show(null);

                addDevicePage.setSeledType(2);
                apModePage.setDefault();
                apModePage.checkSimAndConnect();
                apModePage.searchDevices(lifeManager);
            } else {
                startSearch();
            }

        } else if (1 == addDevicePage.getSeledType()) {

            pageSource = pageFlipper.getCurrentView().getClass();
            if (ChangeDefaultPage.class == pageSource) {
                ChangeDefaultPage changeDefaultPage = (ChangeDefaultPage) pageFlipper.getCurrentView();
                // Setup is sent only after the page validates its input. The result arrives as job
                // 11 with custom id 1 in callbackAddDeviceJob.
                if (changeDefaultPage.validateInput()) {
                    waitingPage.show(null);
                    changeDefaultPage.setup(lifeManager, "GARMETRA", addDevicePage.getSeledDUID(), addDevicePage.getSeledMacAddr(), changeDefaultPage.getDeviceName(), changeDefaultPage.getPassword(), "/edilife.cgi");
                }

            } else {

                pageSource = pageFlipper.getCurrentView().getClass();
                // The login result arrives as job 10 in callbackAddDeviceJob. That handler saves
                // the device with the credentials entered on this page.
                if (LANLoginPage.class == pageSource) {
                    LANLoginPage currentView = (LANLoginPage) pageFlipper.getCurrentView();
                    if (currentView.validateInput()) {
                        waitingPage.show(null);
                        currentView.login(lifeManager, "GARMETRA", "/edilife.cgi");
                    }
                }
            }
        } else if (3 == addDevicePage.getSeledType()) {
            // 1. update current page
            pageSource = pageFlipper.getCurrentView().getClass();
            if (ChangeDefaultPage.class == pageSource) {
                ChangeDefaultPage changeDefaultPage = (ChangeDefaultPage) pageFlipper.getCurrentView();
                if (changeDefaultPage.validateInput()) {
                    // The DUID and MAC come from the scanner page still in the stack. If that page
                    // is gone, nothing is sent and the failure is only logged.
                    ManuallyAddScanPage manuallyAddScanPage = (ManuallyAddScanPage) findChildOfClass(ManuallyAddScanPage.class);
                    if (manuallyAddScanPage != null) {

                        waitingPage.show(null);

                        changeDefaultPage.setup(lifeManager, "GARMETRA", manuallyAddScanPage.getDUID(), manuallyAddScanPage.getMacAddr(), changeDefaultPage.getDeviceName(), changeDefaultPage.getPassword(), "/edilife.cgi");
                    } else {
                        Log.e("Manually add", "Unable to get mac address");
                    }
                }
            } else {

                pageSource = pageFlipper.getCurrentView().getClass();
                // On the scanner page the right button picks a QR image from the gallery. From API
                // 33 (TIRAMISU) no storage permission is checked. Below that,
                // READ_EXTERNAL_STORAGE must be granted and is otherwise requested with code 123,
                // whose result goes to the activity.
                if (ManuallyAddScanPage.class == pageSource) {
                    boolean mHasPermission = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        mHasPermission = true;
                    } else if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        mHasPermission = true;
                    }
                    if (!mHasPermission) {
                        ActivityCompat.requestPermissions(requireActivity(), new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 123);
                    } else {
                        ManuallyAddScanPage manuallyAddScanPage = (ManuallyAddScanPage) pageFlipper.getCurrentView();
                        manuallyAddScanPage.getPicFromGallery();
                    }

                }
            }
        } else if (2 == addDevicePage.getSeledType()) {

            pageSource = pageFlipper.getCurrentView().getClass();
            if (APMode_ChangeDefaultPage.class == pageSource) {

                APMode_ChangeDefaultPage changeDefaultPage = (APMode_ChangeDefaultPage) pageFlipper.getCurrentView();
                if (changeDefaultPage.validateInput()) {
                    // setReady is called before setDevice, so snapshot results that arrive
                    // afterwards (job 100) neither draw nor request further frames.
                    changeDefaultPage.setReady(true);

                    waitingPage.show(null);
                    apModePage.setDevice(lifeManager, "GARMETRA", changeDefaultPage.getDeviceName(), changeDefaultPage.getPassword(), "/edilife.cgi");
                }
            } else {
                pageSource = pageFlipper.getCurrentView().getClass();
                if (APMode_LoginPage.class == pageSource) {
                    APMode_LoginPage currentView = (APMode_LoginPage) pageFlipper.getCurrentView();
                    if (currentView.validate()) {

                        waitingPage.show(null);

                        // loginDevice takes no password argument, so the typed password is stored
                        // on apModePage first. callbackLogin also compares that stored password
                        // with the default value.
                        apModePage.setDevPassword(currentView.getPassword());
                        apModePage.loginDevice(lifeManager, "GARMETRA", "/edilife.cgi");
                    }
                } else {
                    pageSource = pageFlipper.getCurrentView().getClass();
                    if (APMode_ScanPage.class == pageSource) {

                        // Refresh stays disabled until the success path of callbackSiteSurvey
                        // enables it again.
                        setButtonState(rightButton, R.drawable.m_top_refresh_gray, View.VISIBLE, false);
                        APMode_ScanPage currentView = (APMode_ScanPage) pageFlipper.getCurrentView();
                        currentView.sendDoCommand(lifeManager, "GARMETRA", "/edilife.cgi");
                        currentView.refreshSurvey();

                        waitingPage.show(null);

                    } else {
                        pageSource = pageFlipper.getCurrentView().getClass();
                        if (APMode_WiFiPasswordPage.class == pageSource) {
                            APMode_WiFiPasswordPage currentView = (APMode_WiFiPasswordPage) pageFlipper.getCurrentView();

                            // After validation every header button is hidden, and the progress
                            // runs while the setup is sent with the page's key index and password
                            // and no static address.
                            if (currentView.validate()) {

                                setButtonState(leftButton, -1, View.INVISIBLE, false);
                                setButtonState(editButton, -1, View.INVISIBLE, false);
                                setButtonState(rightButton, -1, View.INVISIBLE, false);

                                // 90000 here and on the open-network paths, against 120000 for the
                                // hidden-SSID setup.
                                waitingPage.startProgress(90000, null);
                                apModePage.setDeviceFromSelection(lifeManager, "GARMETRA", "/edilife.cgi", currentView.getWEPKeyIndex(), currentView.getPassword(), 0, null, null, null, null);
                            }

                        } else {
                            pageSource = pageFlipper.getCurrentView().getClass();
                            if (APMode_HiddenSSIDPage.class == pageSource) {
                                APMode_HiddenSSIDPage currentView = (APMode_HiddenSSIDPage) pageFlipper.getCurrentView();
                                if (currentView.validateInput()) {
                                    setButtonState(leftButton, -1, View.INVISIBLE, false);
                                    setButtonState(editButton, -1, View.INVISIBLE, false);
                                    setButtonState(rightButton, -1, View.INVISIBLE, false);

                                    // The hidden-network setup passes the manually entered SSID,
                                    // channel, authentication, encryption, key index and password,
                                    // with 0 and no address values.
                                    waitingPage.startProgress(120000, null);
                                    apModePage.setWifiConfig(lifeManager, "GARMETRA", "/edilife.cgi", currentView.getSSID(), null, null, currentView.getChannel(), currentView.getAuth(), currentView.getEncry(), currentView.getWEPKeyIndex(), currentView.getPassword(), 0, null, null, null, null);
                                }
                            } else {
                                pageSource = pageFlipper.getCurrentView().getClass();
                                if (APMode_IPPage.class == pageSource) {
                                    APMode_IPPage currentView = (APMode_IPPage) pageFlipper.getCurrentView();
                                    if (currentView.validate()) {
                                        setButtonState(leftButton, -1, View.INVISIBLE, false);
                                        setButtonState(editButton, -1, View.INVISIBLE, false);
                                        setButtonState(rightButton, -1, View.INVISIBLE, false);

                                        NetworkSurveyResponse.WifiSurveyEntry seledData = apModePage.getSeledData();
                                        // The IP page sends the same setup as the page before it,
                                        // but with 1 and its address, mask, gateway and DNS. The
                                        // survey entry decides which earlier page supplies the
                                        // rest, with the same channel, signal and encryption tests
                                        // as in onChildPageNext.
                                        if (seledData.channel != -1 && seledData.signal != -1) {

                                            boolean isNoSecurity = seledData.encryption.equalsIgnoreCase("NONE");

                                            // select security type
                                            if (isNoSecurity) {
                                                waitingPage.startProgress(90000, null);
                                                // Open network with a static address: key index 1
                                                // and no password.
                                                apModePage.setDeviceFromSelection(lifeManager, "GARMETRA", "/edilife.cgi", 1, null, 1, currentView.getIPAddr(), currentView.getMask(), currentView.getGateway(), currentView.getDNS());
                                            } else {
                                                // with security
                                                APMode_WiFiPasswordPage passwordPage = (APMode_WiFiPasswordPage) findChildOfClass(APMode_WiFiPasswordPage.class);
                                                // If the password page has been trimmed, the flow
                                                // returns to the scan page and nothing is sent.
                                                if (passwordPage != null) {

                                                    waitingPage.startProgress(90000, null);
                                                    apModePage.setDeviceFromSelection(lifeManager, "GARMETRA", "/edilife.cgi", passwordPage.getWEPKeyIndex(), passwordPage.getPassword(), 1, currentView.getIPAddr(), currentView.getMask(), currentView.getGateway(), currentView.getDNS());

                                                } else {
                                                    switchToApModeScan();
                                                    Log.e("AP Mode", "can not find password page");
                                                }

                                            }
                                        } else {
                                            // static hidden
                                            APMode_HiddenSSIDPage hiddenSSIDPage = (APMode_HiddenSSIDPage) findChildOfClass(APMode_HiddenSSIDPage.class);

                                            // The same fallback applies to the hidden-SSID page:
                                            // if it is missing, the flow returns to the scan page.
                                            if (hiddenSSIDPage != null) {
                                                waitingPage.startProgress(120000, null);
                                                apModePage.setWifiConfig(lifeManager, "GARMETRA", "/edilife.cgi", hiddenSSIDPage.getSSID(), null, null, hiddenSSIDPage.getChannel(), hiddenSSIDPage.getAuth(), hiddenSSIDPage.getEncry(), hiddenSSIDPage.getWEPKeyIndex(), hiddenSSIDPage.getPassword(), 1, currentView.getIPAddr(), currentView.getMask(), currentView.getGateway(), currentView.getDNS());
                                            } else {
                                                switchToApModeScan();
                                                Log.e("AP Mode", "can not find hidden ssid page");
                                            }

                                        }
                                    }
                                } else {

                                    pageSource = pageFlipper.getCurrentView().getClass();
                                    // Done leaves the flow only while the fragment is visible. The
                                    // 2000 ms auto-press scheduled in updateHeaderForPage may fire
                                    // after the fragment has been hidden.
                                    if (APMode_ResultPage.class == pageSource) {
                                        if (this.isVisible()) {
                                            sendLeaveAddBroadcast();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Passes text to the scanner page when it is current; on any other page the input is dropped.
     */
    public void onManualInput(String result) {
        Class<?> pageSource = pageFlipper.getCurrentView().getClass();
        if (ManuallyAddScanPage.class == pageSource) {
            ManuallyAddScanPage manuallyAddScanPage = (ManuallyAddScanPage) pageFlipper.getCurrentView();
            manuallyAddScanPage.analyseScanResult(result);
        }

    }

    /**
     * Blocks the calling thread for 10000 ms. The AP failure paths call it before they check
     * isConnectedToDevWifi and retry. An interrupt prints the stack trace and ends the wait early.
     */
    private void waitTenSeconds() {
        try {
            Thread.sleep(10000);
        } catch (InterruptedException e)  {
            e.printStackTrace();
        }
    }

    /**
     * AP Mode functions
     */

    private void postDeviceList(final byte[] whole_data, final int whole_size) {
        // The wait ends at once, while the list update is posted to the flipper's thread.
        waitingPage.hideProgress();

        // Only the first whole_size bytes are decoded, using the platform default charset, so a
        // buffer longer than the payload is fine.
        pageFlipper.post(() -> {
            applyDeviceList(whole_data, whole_size);
        });
    }
    private void applyDeviceList(final byte[] whole_data, final int whole_size) {
        WifiSearchParser wifiSearchParser = new WifiSearchParser();
        // Search results are shown together with the devices already stored in the database.
        addDevicePage.updateSearchItems(wifiSearchParser.parseSearchResults(new String(whole_data, 0, whole_size)), databaseManager.getDevices());

        setButtonState(rightButton, R.drawable.m_top_refresh, View.VISIBLE, true);
    }

    /**
     * The post* helpers exist because showNextPage and show_Previous do nothing off the main
     * thread. Job callbacks use them so the page change is queued on the flipper's thread.
     */
    private void postShowApScanPage() {
        pageFlipper.post(() -> {
            showApScanPage();
        });
    }
    private void showApScanPage() {
        showNextPage(apModePage, null, null);
    }

    public void postShowManualAddPage() {
        pageFlipper.post(() -> {
            showManualAddPage();
        });
    }
    /**
     * Each manual add gets a new scanner page, which shares this fragment's view model.
     */
    private void showManualAddPage() {
        showNextPage(new ManuallyAddScanPage(pageFlipper.getContext(), viewModel), null, null);
    }

    private void postShowChangeDefaultPage() {
        pageFlipper.post(() -> {
            showChangeDefaultPage();
        });
    }
    private void showChangeDefaultPage() {
        // This needs login data with a basic section, which the job 10 handlers store via
        // setLoginData; without it no page opens. The first limit is fixed at 32 and the second
        // comes from the device's passwordMaxLen.
        if (addDevicePage.getLoginData().basic != null) {
            Context mActivity = pageFlipper.getContext();
            ChangeDefaultPage changeDefaultPage = new ChangeDefaultPage(mActivity, 32, addDevicePage.getLoginData().basic.passwordMaxLen);
            showNextPage(changeDefaultPage, null, null);
        }
    }

    private void postShowApChangeDefaultPage() {
        pageFlipper.post(() -> {
            showApChangeDefaultPage();
        });
    }
    private void showApChangeDefaultPage() {
        Context mActivity = pageFlipper.getContext();
        // Like the LAN version, but the limit comes from the AP login data, and the device UID
        // found by the AP search is passed along.
        APMode_ChangeDefaultPage changeDefaultPage = new APMode_ChangeDefaultPage(mActivity, 32, apModePage.getLoginData().basic.passwordMaxLen, apModePage.getDevUID());
        showNextPage(changeDefaultPage, null, null);
    }

    private void postShowLanLoginPage(final String duid, final String macAddr, final String ipAddr, final int webPort) {
        pageFlipper.post(() -> {
            showLanLoginPage(duid, macAddr, ipAddr, webPort);
        });
    }
    private void showLanLoginPage(final String duid, final String macAddr, final String ipAddr, final int webPort) {
        Context mActivity = pageFlipper.getContext();
        LANLoginPage adminLoginPage = new LANLoginPage(mActivity, duid, macAddr, ipAddr, webPort);

        showNextPage(adminLoginPage, null, null);
    }

    private void postShowLoginPage() {
        pageFlipper.post(() -> {
            showLoginPage();
        });
    }
    private void showLoginPage() {
        Context mActivity = pageFlipper.getContext();
        APMode_LoginPage apModeLoginPage = new APMode_LoginPage(mActivity);

        showNextPage(apModeLoginPage, null, null);
    }

    private void postShowHiddenSsidPage(final String devType) {
        pageFlipper.post(() -> {
            showHiddenSsidPage(devType);
        });
    }
    private void showHiddenSsidPage(final String devType) {
        Context mActivity = pageFlipper.getContext();
        APMode_HiddenSSIDPage hiddenSSIDPage = new APMode_HiddenSSIDPage(mActivity, devType);

        showNextPage(hiddenSSIDPage, null, null);
    }

    private void postShowWifiPasswordPage(final NetworkSurveyResponse.WifiSurveyEntry surveyData) {
        pageFlipper.post(() -> {
            showWifiPasswordPage(surveyData);
        });
    }

    private void showWifiPasswordPage(final NetworkSurveyResponse.WifiSurveyEntry surveyData) {
        Context mActivity = pageFlipper.getContext();
        APMode_WiFiPasswordPage passwordPage = new APMode_WiFiPasswordPage(mActivity, surveyData);

        showNextPage(passwordPage, null, null);
    }

    private void postShowIpPage() {
        pageFlipper.post(() -> {
            showIpPage();
        });
    }
    private void showIpPage() {
        Context mActivity = pageFlipper.getContext();
        APMode_IPPage ipPage = new APMode_IPPage(mActivity);

        showNextPage(ipPage, null, null);
    }

    /**
     * The first value becomes the page's result and the second its state. Both callers pass the
     * device type first and the AP result second.
     */
    private void postShowResultPage(final int result, final int state) {
        pageFlipper.post(() -> {
            showResultPage(result, state);
        });
    }
    private void showResultPage(final int result, final int state) {
        Context mActivity = pageFlipper.getContext();
        APMode_ResultPage resultPage = new APMode_ResultPage(mActivity);
        resultPage.setResult(result, state);

        showNextPage(resultPage, null, null);
    }

    /**
     * Runs on the thread started by onChildWifiRestore. It waits 20000 ms when the device type is
     * 1 and 10000 ms otherwise, then hides the progress and posts the result page.
     */
    private void waitAndShowResult() {
        try {
            if (apModePage.getDevType()==1) {
                Thread.sleep(20000);
            } else {
                Thread.sleep(10000);
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        waitingPage.hideProgress();
        this.postShowResultPage(apModePage.getDevType(), apModePage.getResult());
    }

    private void showNextPage(View view, Animation resId_in, Animation resId_out) {
        // Off the main thread it only logs and returns, so callbacks on other threads must use the
        // post helpers.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.w("Warning", "show_next must run on main thread");
            return;
        }
        if (resId_in==null) resId_in = nextInAnimation;
        if (resId_out==null) resId_out = nextOutAnimation;

        pageFlipper.setInAnimation(resId_in);
        pageFlipper.setOutAnimation(resId_out);
        // Appending and then calling showNext reaches the new page only when the current page is
        // the last child. finishPageTransition keeps that true by trimming after every backward
        // move.
        pageFlipper.addView(view);
        pageFlipper.showNext();

        // The buttons stay disabled until the listener on the out animation runs:
        // updateHeaderForPage after forward moves, finishPageTransition after backward ones.
        leftButton.setEnabled(false);
        editButton.setEnabled(false);
        rightButton.setEnabled(false);

        if(leftButton.getVisibility() == View.VISIBLE){
            leftButton.startAnimation(resId_out);
        }
        if(editButton.getVisibility() == View.VISIBLE){
            editButton.startAnimation(resId_out);
        }
        if(rightButton.getVisibility() == View.VISIBLE){
            rightButton.startAnimation(resId_out);
        }

        if(titleText.getVisibility() == View.VISIBLE){
            titleText.startAnimation(resId_out);
        }
    }

    private void postShowPreviousPage() {
        pageFlipper.post(() -> {
            showPreviousPage();
        });
    }

    private void showPreviousPage() {
        this.show_Previous(null, null);
    }

    /**
     * Mirrors showNextPage but steps back one child without removing anything. The pages after the
     * new current one are removed when the out animation ends.
     */
    private void show_Previous(Animation resId_in, Animation resId_out) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.w("Warning", "show_Previous must run on main thread");
            return;
        }
        if (resId_in==null) resId_in = previousInAnimation;
        if (resId_out==null) resId_out = previousOutAnimation;

        pageFlipper.setInAnimation(resId_in);
        pageFlipper.setOutAnimation(resId_out);
        // The flipper's previous child becomes current immediately, so finishPageTransition later
        // reads the page that has been returned to.
        pageFlipper.showPrevious();

        leftButton.setEnabled(false);
        editButton.setEnabled(false);
        rightButton.setEnabled(false);

        if(leftButton.getVisibility() == View.VISIBLE){
            leftButton.startAnimation(resId_out);
        }
        if(editButton.getVisibility() == View.VISIBLE){
            editButton.startAnimation(resId_out);
        }
        if(rightButton.getVisibility() == View.VISIBLE){
            rightButton.startAnimation(resId_out);
        }

        if(titleText.getVisibility() == View.VISIBLE){
            titleText.startAnimation(resId_out);
        }
    }

    /**
     * Runs after a backward transition. It sets the header for the page returned to, deletes every
     * child after the first child of the current page's class, and finally enables back again.
     */
    public void finishPageTransition() {
        Class<?> pageSource;
        pageSource = pageFlipper.getCurrentView().getClass();
        if (AddDevicePage.class == pageSource) {

            setButtonState(leftButton, R.drawable.m_back, View.VISIBLE, true);
            setButtonState(editButton, -1, View.GONE, false);
            setButtonState(rightButton, R.drawable.m_top_refresh, View.VISIBLE, true);
            titleText.setText(getResources().getText(R.string.m_add_device));

        } else {
            pageSource = pageFlipper.getCurrentView().getClass();
            if (APMode_ScanPage.class == pageSource) {
                // When AddDevicePage is not in the stack, back and edit are hidden on the scan
                // page; otherwise back is shown and edit hidden.
                if (findChildOfClass(AddDevicePage.class) == null) {
                    leftButton.setVisibility(View.INVISIBLE);
                    editButton.setVisibility(View.INVISIBLE);
                } else {
                    setButtonState(leftButton, R.drawable.m_back, View.VISIBLE, true);
                    editButton.setVisibility(View.INVISIBLE);
                }
                setButtonState(rightButton, R.drawable.m_top_refresh, View.VISIBLE, true);

                APMode_ScanPage currentView = (APMode_ScanPage) pageFlipper.getCurrentView();
                // For models whose string starts with "IC", the snapshot chain restarts; job 100
                // results keep it going while the scan page is current.
                if (currentView.getLoginData().basic.model.indexOf("IC")==0) {
                    currentView.requestSnapshot(lifeManager);
                }

            } else {
                pageSource = pageFlipper.getCurrentView().getClass();
                if (APMode_WiFiPasswordPage.class == pageSource) {
                    setButtonState(leftButton, R.drawable.m_back, View.VISIBLE, true);
                    setButtonState(editButton, -1, View.INVISIBLE, false);
                    setButtonState(rightButton, R.drawable.m_done, View.VISIBLE, true);
                }
            }
        }

        // remove the pages after the current one
        boolean isDeletePage = false;
        // Example: after stepping back to the scan page, the children are [AddDevicePage,
        // APMode_ScanPage, APMode_WiFiPasswordPage]. Index 0 is kept. Index 1 matches and sets the
        // flag. Index 2 is removed without advancing i, because the next child shifts into that
        // slot. The loop ends when getChildAt returns null.
        int i = 0;
        while (pageFlipper.getChildAt(i) != null) {
            if (isDeletePage) {
                pageFlipper.removeViewAt(i);
                continue;
            }
            if (pageFlipper.getCurrentView().getClass() == pageFlipper.getChildAt(i).getClass()) {
                isDeletePage = true;
            }
            i++;
        }

        // Only back is re-enabled directly. The other buttons depend on the posted setButtonState
        // calls above, so on pages without a branch here they stay as show_Previous left them.
        leftButton.setEnabled(true);
    }

    // nJob: 90 search, 100 snapshot; other jobs go to the handler of the selected add type
    public void onLifeJob(String duid, int nJob, int nCustomID, byte[] pData, int nDataSize, int nReturn) {
        // Job results that arrive before the pages are built are dropped.
        if (addDevicePage == null) return;

        AppLog.e("nJob " + nJob+",nCustomID=" + nCustomID + ", nDataSize=" + nDataSize + ",nReturn=" + nReturn);

        if (nJob == 90) {

            AppLog.e("LIFE_JOB_SEARCH state=" + ((apModePage == null) ? "null" : apModePage.getState())
                    +",type="+addDevicePage.getSeledType() + ", data=" + ((nDataSize != 0) ? new String(pData, 0, nDataSize): "null"));

            // In AP mode, search answers are accepted only at state 2 or 3 and the state is moved
            // to 3, because callbackSearchResponse acts only at state 3. At any other AP state
            // they are dropped; with any other type they fill the device list.
            if (2 == addDevicePage.getSeledType()
                    && (apModePage.getState() == 3 || apModePage.getState() == 2)) {


                apModePage.setState(3);
                this.callbackApModeJob(duid, nJob, nCustomID, pData, nDataSize, nReturn);

            } else if (2 != addDevicePage.getSeledType()) {


                this.postDeviceList(pData, nDataSize);
            }
        } else if (nJob == 100) {
            // The payload is decoded as an image. A null bitmap makes the current page show its
            // snapshot failure instead of asking for another frame, which ends the chain.
            Bitmap bitmap = BitmapFactory.decodeByteArray(pData, 0, nDataSize);

            Class<?> pageSource = pageFlipper.getCurrentView().getClass();
            if (APMode_ScanPage.class == pageSource) {

                if (bitmap != null) {
                    // Each frame that is drawn requests the next one, so the preview runs as a
                    // loop of job 100 results for as long as the page stays current.
                    apModePage.drawFrame(bitmap);
                    apModePage.requestSnapshot(lifeManager);
                } else {
                    apModePage.getSnapshotFail();
                }

            } else {

                pageSource = pageFlipper.getCurrentView().getClass();
                if (APMode_ChangeDefaultPage.class == pageSource) {
                    APMode_ChangeDefaultPage currentView = (APMode_ChangeDefaultPage) pageFlipper.getCurrentView();
                    // On the change-default page the refresh chain stops once the page is ready,
                    // which setReady marks when the new name and password are sent.
                    if (!currentView.isReady()) {
                        if (bitmap != null) {
                            currentView.drawSnapshot(bitmap);
                            apModePage.requestSnapshot(lifeManager);
                        } else {
                            currentView.getSnapshotFail();
                        }
                    }
                }
            }

            if (bitmap != null) {
                bitmap.recycle();
            }
        } else {

            // Other jobs go to one handler per add type; with type 0 they are dropped.
            if (1 == addDevicePage.getSeledType()) {
                this.callbackAddDeviceJob(duid, nJob, nCustomID, pData, nDataSize, nReturn);
            } else if (2 == addDevicePage.getSeledType()) {

                this.callbackApModeJob(duid, nJob, nCustomID, pData, nDataSize, nReturn);
            } else if (3 == addDevicePage.getSeledType()) {

                this.callbackManualAddJob(duid, nJob, nCustomID, pData, nDataSize, nReturn);
            }
        }
    }

    public void callbackManualAddJob(String duid, int nJob, int nCustomID, byte[] pData, int nDataSize, int nReturn) {

        // Acts only for the device whose DUID the scanner page holds. Results for other devices,
        // or results that arrive after the scanner page is gone, are ignored.
        ManuallyAddScanPage manuallyAddScanPage = (ManuallyAddScanPage) findChildOfClass(ManuallyAddScanPage.class);
        if (manuallyAddScanPage == null || manuallyAddScanPage.getDUID() == null
                || !manuallyAddScanPage.getDUID().equals(duid)) {
            return;
        }

        if (nJob == 1) {

            Class<?> pageSource = pageFlipper.getCurrentView().getClass();
            if (ManuallyAddScanPage.class == pageSource) {
                // Both 0 and -21 lead to a login with the credentials the scanner page holds; the
                // login result comes back as job 10.
                if (nReturn == 0 || nReturn == -21) {
                    waitingPage.show(null);

                    manuallyAddScanPage.loginDevice(lifeManager, "GARMETRA", manuallyAddScanPage.getUsername(), manuallyAddScanPage.getPassword(), "/edilife.cgi");
                } else {
                    waitingPage.hideProgress();
                    manuallyAddScanPage.showConnectFailed();

                    // For -20 with a tunnel-settings payload whose tunnelType is "P2P", that type
                    // is stored on the scanner page and its active flag is set.
                    if (nReturn == -20) {

                        String tmp = new String(pData, 0, nDataSize);
                        TunnelSettings connectInfo = JsonUtils.parseJson(tmp, TunnelSettings.class);
                        if (connectInfo != null && connectInfo.tunnelType.equals("P2P")) {
                            manuallyAddScanPage.lastContents = connectInfo.tunnelType;
                            manuallyAddScanPage.active = true;
                        }
                    }
                }
            }
        } else if (nJob == 10) {
            Class<?> pageSource = pageFlipper.getCurrentView().getClass();
            if (ManuallyAddScanPage.class == pageSource) {

                waitingPage.hideProgress();
                if (nReturn == 0) {
                    String tmp = new String(pData, 0, nDataSize);
                    DeviceState2 deviceData = JsonUtils.parseCommand(tmp, DeviceState2.class);

                    addDevicePage.setLoginData(deviceData);

                    // Only the default user and password lead on to ChangeDefaultPage. With other
                    // credentials the waiting page is hidden and the scanner page stays current,
                    // with the device still connected.
                    if (manuallyAddScanPage.getUsername().equals("admin") && manuallyAddScanPage.getPassword().equals("1234")) {
                        this.postShowChangeDefaultPage();
                    }
                } else {
                    // A failed login closes the session first. -30 shows the login error; any
                    // other code shows the unsupported-model message.
                    String deviceId = JsonUtils.toJson(new DeviceIdRequest(duid));
                    lifeManager.disconnect(deviceId);

                    if (nReturn == -30) {
                        manuallyAddScanPage.showIncorrectLogin();
                    } else {
                        manuallyAddScanPage.showModelNotSupported();
                    }
                }
            }
        } else if (nJob == 11 && nCustomID == 1) {

            Class<?> pageSource = pageFlipper.getCurrentView().getClass();
            if (ChangeDefaultPage.class == pageSource) {
                waitingPage.hideProgress();
                ChangeDefaultPage currentView = (ChangeDefaultPage) pageFlipper.getCurrentView();
                // On success the device is disconnected, renamed with the page's name, saved with
                // user admin and the new password, and the flow is left. A parsed result other
                // than 1 is only logged and does not stop the save.
                if (nReturn == 0) {
                    DeviceState2 deviceState = addDevicePage.getLoginData();
                    if (JsonUtils.parseResult(new String(pData, 0, nDataSize)) != 1) {
                        Log.e("Manually Add", "Failed to change default settings");
                    }
                    String deviceId = JsonUtils.toJson(new DeviceIdRequest(duid));
                    lifeManager.disconnect(deviceId);

                    deviceState.basic.name = currentView.getDeviceName();
                    // update devicestate to sqlite
                    addDevicePage.addToDatabase(databaseManager, deviceState, duid, "admin", currentView.getPassword());

                    this.sendLeaveAddBroadcast();

                } else if (nReturn == -20) {

                    currentView.showConnectError();
                } else {
                    Log.e("Manually Add", "Failed to change default settings=" + nReturn);
                }
            }

        } else if (nJob == 2) {

            // A disconnect with -20 while on the scanner page or the change-default page ends the
            // wait with an error; other disconnect codes are ignored.
            Class<?> pageSource = pageFlipper.getCurrentView().getClass();
            if (ManuallyAddScanPage.class == pageSource) {
                if (nReturn == -20) {
                    waitingPage.hideProgress();
                    manuallyAddScanPage.showModelNotSupported();
                }
            } else {
                pageSource = pageFlipper.getCurrentView().getClass();
                if (ChangeDefaultPage.class == pageSource) {
                    if (nReturn == -20) {
                        waitingPage.hideProgress();
                        ((ChangeDefaultPage) pageFlipper.getCurrentView()).showConnectError();
                    }
                }
            }
        }
    }

    public void callbackAddDeviceJob(String duid, int nJob, int nCustomID, byte[] pData, int nDataSize, int nReturn) {

        // Acts only for the device selected on AddDevicePage; results for any other DUID are
        // ignored.
        if (!addDevicePage.getSeledDUID().equals(duid)) {
            return;
        }


        if (nJob == 1) {

            Class<?> pageSource = pageFlipper.getCurrentView().getClass();
            if (AddDevicePage.class == pageSource) {
                // Both 0 and -21 count as connected. The login then sends the default user and
                // password together with a get command for the device state built from an empty
                // DeviceState2, and its reply comes back as job 10.
                if (nReturn == 0 || nReturn == -21) {

                    DeviceState2 deviceState = new DeviceState2();
                    String commandJson = JsonUtils.buildCommandJson("GARMETRA", duid, addDevicePage.getSeledMacAddr(), "get", deviceState);
                    String loginJson = JsonUtils.toJson(new LoginRequest(duid, "admin", "1234", "/edilife.cgi"));
                    lifeManager.login(loginJson, commandJson);

                } else {
                    waitingPage.hideProgress();
                    addDevicePage.showUnableConnectToast();
                }
            }
        } else if (nJob == 10) {


            Class<?> pageSource = pageFlipper.getCurrentView().getClass();
            if (AddDevicePage.class == pageSource) {
                waitingPage.hideProgress();
                // With the default login accepted, the reply is stored and ChangeDefaultPage
                // opens. The device stays connected for the setup that follows as job 11.
                if (nReturn == 0) {
                    String tmp = new String(pData, 0, nDataSize);
                    DeviceState2 deviceData = JsonUtils.parseCommand(tmp, DeviceState2.class);
                    addDevicePage.setLoginData(deviceData);
                    // popup page to set new password
                    this.postShowChangeDefaultPage();

                } else {

                    // -30 opens LANLoginPage so the user can enter credentials, passing the
                    // device's DUID, MAC, IP and web port. Other codes disconnect and report the
                    // model as unsupported.
                    if (nReturn == -30) {
                        this.postShowLanLoginPage(addDevicePage.getSeledDUID(), addDevicePage.getSeledMacAddr(), addDevicePage.getSeledIPAddr(), addDevicePage.getSeledWebPort());
                    } else {
                        String deviceId = JsonUtils.toJson(new DeviceIdRequest(duid));

                        lifeManager.disconnect(deviceId);


                        addDevicePage.showModelNotSupportToast();
                    }
                }
            } else {

                pageSource = pageFlipper.getCurrentView().getClass();
                // A successful login from LANLoginPage saves the device at once with no
                // change-default step, using the entered user name and password.
                if (LANLoginPage.class == pageSource) {
                    waitingPage.hideProgress();
                    LANLoginPage adminLoginPage = (LANLoginPage) pageFlipper.getCurrentView();
                    if (nReturn == 0) {

                        String tmp = new String(pData, 0, nDataSize);
                        DeviceState2 deviceData = JsonUtils.parseCommand(tmp, DeviceState2.class);
                        addDevicePage.setLoginData(deviceData);

                        String deviceId = JsonUtils.toJson(new DeviceIdRequest(duid));

                        lifeManager.disconnect(deviceId);


                        // The MAC held by the login page replaces the one in the reply before the
                        // save.
                        deviceData.basic.mac = adminLoginPage.getMacAddr();
                        addDevicePage.addToDatabase(databaseManager, deviceData, duid, adminLoginPage.getUsername(), adminLoginPage.getPassword());

                        this.sendLeaveAddBroadcast();
                    } else {
                        if (nReturn == -30) {
                            adminLoginPage.showIncorrectLogin();
                        } else if (nReturn == -20) {
                            adminLoginPage.showUnableConnect();
                        } else {
                            Log.e("Add Device", "Failed to login=" + nReturn);
                        }
                    }
                }
            }
        } else if (nJob == 11 && nCustomID == 1) {

            Class<?> pageSource = pageFlipper.getCurrentView().getClass();
            if (ChangeDefaultPage.class == pageSource) {
                ChangeDefaultPage changeDefaultPage = (ChangeDefaultPage) pageFlipper.getCurrentView();
                // On success the device is disconnected, renamed, saved with user admin and the
                // new password, and the flow is left.
                if (nReturn == 0) {


                    DeviceState2 deviceState = addDevicePage.getLoginData();
                    if (JsonUtils.parseResult(new String(pData, 0, nDataSize)) != 1) {
                        Log.e("Add Device", "Failed to change default settings");
                    }
                    String deviceId = JsonUtils.toJson(new DeviceIdRequest(duid));

                    lifeManager.disconnect(deviceId);


                    deviceState.basic.name = changeDefaultPage.getDeviceName();

                    // update devicestate to sqlite
                    addDevicePage.addToDatabase(databaseManager, deviceState, duid, "admin", changeDefaultPage.getPassword());

                    // Sleeps 5000 ms on the calling thread with the waiting page still shown, then
                    // hides it and leaves.
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    waitingPage.hideProgress();
                    this.sendLeaveAddBroadcast();

                } else {
                    waitingPage.hideProgress();
                    if (nReturn == -20) {
                        changeDefaultPage.showConnectError();
                    } else {
                        AppLog.e("Failed to change default settings=" + nReturn);
                    }
                }
            }

        } else if (nJob == 2) {

            // A disconnect with -20 ends the wait with a page-specific error on AddDevicePage,
            // LANLoginPage or ChangeDefaultPage; other codes are only logged.
            Class<?> pageSource = pageFlipper.getCurrentView().getClass();
            if (AddDevicePage.class == pageSource) {
                if (nReturn == -20) {
                    waitingPage.hideProgress();
                    addDevicePage.showModelNotSupportToast();

                } else {
                    AppLog.e("disconnected when connect=" + nReturn);
                }
            } else {

                pageSource = pageFlipper.getCurrentView().getClass();
                if (LANLoginPage.class == pageSource) {
                    if (nReturn == -20) {
                        waitingPage.hideProgress();
                        LANLoginPage adminLoginPage = (LANLoginPage) pageFlipper.getCurrentView();
                        adminLoginPage.showUnableConnect();
                    } else {
                        Log.e("Add Device", "disconnected when login=" + nReturn);
                    }
                } else {

                    pageSource = pageFlipper.getCurrentView().getClass();
                    if (ChangeDefaultPage.class == pageSource) {
                        if (nReturn == -20) {
                            ChangeDefaultPage changeDefaultPage = (ChangeDefaultPage) pageFlipper.getCurrentView();
                            waitingPage.hideProgress();
                            changeDefaultPage.showConnectError();
                        } else {
                            Log.e("Add Device", "disconnected when change setting=" + nReturn);
                        }
                    }
                }
            }

        }
    }

    // nJob: 90 search, 1 connect, 10 login, 2 disconnect, 11 setup (nCustomID selects the step)
    public void callbackApModeJob(String duid, int nJob, int nCustomID, byte[] pData, int nDataSize, int nReturn) {

        // Dispatch only; each handler does its own DUID and state checks. Job 11 results with a
        // custom id outside 1 to 6 are dropped.
        if (nJob == 90) {
            callbackSearchResponse(pData, nDataSize);
        } else if (nJob == 1) {
            callbackWiFiAddConnect(duid, pData, nDataSize, nReturn);
        } else if (nJob == 10) {
            callbackLogin(duid, pData, nDataSize, nReturn);
        } else if (nJob == 2) {
            callbackWiFiAddDisconnect(duid, pData, nDataSize, nReturn);
        } else if (nJob == 11) {
            if (nCustomID == 1) {
                callbackChangeDefault(duid, nReturn);
            } else if (nCustomID == 2) {
                callbackSiteSurvey(duid, pData, nDataSize, nReturn);
            } else if (nCustomID == 3) {
                callbackSetupTime(duid, pData, nDataSize, nReturn);
            } else if (nCustomID == 4) {
                callbackSetupWiFi(duid, pData, nDataSize, nReturn);
            } else if (nCustomID == 5) {
                callbackWiFiAddResult(duid, pData, nDataSize, nReturn);
            } else if (nCustomID == 6) {
                callbackApModeClose(duid, pData, nDataSize, nReturn);
            }
        }
    }

    private void callbackSearchResponse(byte[] whole_data, int whole_size) {

        // Acts only at state 3, and expects exactly one device to answer on the device network.
        if (apModePage != null && apModePage.getState() == 3) {
            WifiSearchParser wifiSearchParser = new WifiSearchParser();
            int protocolVer = 0;
            List<SearchRequest> list = wifiSearchParser.parseSearchResults(new String(whole_data, 0, whole_size));
            // Exactly one answer: its vendor string is checked against the fixed string used in
            // the SDK calls, ignoring case, and a missing, short or different value starts
            // restoreWifiAsync.
            if (list.size() == 1) {
                SearchRequest searchData = list.get(0);

                if (searchData.searchVendor == null
                        || searchData.searchVendor.length() < 4
                        || !(searchData.searchVendor.equalsIgnoreCase("GARMETRA"))) {
                    apModePage.restoreWifiAsync();
                }

                apModePage.setVendor(searchData.searchVendor);
                // A missing or non-numeric protocol version stays at 0.
                try {
                    protocolVer = Integer.parseInt(searchData.searchProtocolVersion);
                } catch ( Exception e ) {}
                apModePage.setDevProtocolVer(protocolVer);
                apModePage.setDevMacAddr(searchData.searchMac);
                // A protocol version of 50000 or more takes the UID from the search; below that
                // the UID is null. Later AP callbacks match the job's duid with Objects.equals, so
                // with a null UID only a null duid passes. Example: "50100" sets the UID, "40000"
                // clears it.
                if (protocolVer >= 50000) {
                    apModePage.setDevUID(searchData.searchUid);
                } else {
                    apModePage.setDevUID(null);
                }

                apModePage.connectByIp(lifeManager, "GARMETRA");

            } else {
                if (list.size() == 0) {
                    int searchTime = apModePage.getSearchTime();
                    // No answer: the search repeats while the counter is 2 or less, and the
                    // counter goes up by one each time. A counter of 2 retries and becomes 3; a
                    // counter of 3 restores. More than one answer restores at once.
                    if (2 < searchTime) {
                        apModePage.restoreWifiAsync();
                        Log.e("AP Mode", "Search error");
                    } else {
                        apModePage.setSearchTime(searchTime+1);
                        apModePage.searchDevices(lifeManager);
                    }
                } else {
                    apModePage.restoreWifiAsync();
                    Log.e("AP Mode", "Search too much");
                }
            }
        }

    }

    private void callbackWiFiAddConnect(String duid, byte[] whole_data, int whole_size, int nReturn) {

        // The AP handlers follow one pattern. They ignore other devices and act only from a
        // minimum state. On failure they wait 10000 ms, then reconnect by IP while still on the
        // device network, or rejoin it when not.
        if (apModePage == null || !Objects.equals(apModePage.getDevUID(), duid)) {
            return;
        }

        if (apModePage.getState() >= 4) {

            // Both 0 and -21 lead on to the login.
            if (nReturn != 0 && nReturn != -21) {
                waitTenSeconds();
                if (apModePage.isConnectedToDevWifi()) {
                    // While still on the device network, -24 restores the phone's network and
                    // every other failure reconnects by IP; off the device network it restores.
                    if (nReturn == -24) {
                        apModePage.restoreWifiAsync();
                        Log.e("AP Mode", "callback_WiFiAdd_Connect=" + nReturn);
                        return;
                    }
                    apModePage.connectByIp(lifeManager, "GARMETRA");
                    return;
                }
                apModePage.restoreWifiAsync();
                Log.e("AP Mode", "callback_WiFiAdd_Connect2=" + nReturn);
                return;
            }

            apModePage.loginDevice(lifeManager, "GARMETRA", "/edilife.cgi");
        }

    }

    private void pollWifiConnection() {
        // Runs on its own thread after the Wi-Fi setup succeeds at state 10. Every 2000 ms for
        // 6000 ms it checks whether the phone is still on the device network. If the phone left,
        // it rejoins and stops. If the phone stayed, it queries the device info, provided the
        // state is 9 or more. Example: checks run at about 0, 2000 and 4000 ms, and after the
        // third sleep the deadline has passed.
        int TIMEOUT = 1000*6;
        int TIMEOUT_INTEVAL = 1000*2;
        long now = System.currentTimeMillis();
        do {


            if (!apModePage.isConnectedToDevWifi()) {
                apModePage.connectWifiIfNeeded();
                return;
            }

            try {
                Thread.sleep(TIMEOUT_INTEVAL);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        } while ((now+TIMEOUT) > System.currentTimeMillis());

        if (apModePage.getState() >= 9) {
            apModePage.queryDeviceInfo(lifeManager, "GARMETRA", "/edilife.cgi");
        }
    }

    private void callbackWiFiAddDisconnect(String duid, byte[] whole_data, int whole_size, int nReturn) {

        AppLog.e("callback_WiFiAdd_Disconnect strDUID=" + duid);
        if (apModePage == null || !Objects.equals(apModePage.getDevUID(), duid)) {
            return;
        }

        // Only states 5 to 11 react; state 12 marks a finished setup, so later disconnects are
        // ignored.
        if (apModePage.getState() < 12) {
            if (apModePage.getState() >= 10) {

                // From state 10 up, -20 and -25 are handed to callbackWiFiAddResult with the same
                // code, so they take its failure path; other codes are only logged.
                if (nReturn == -20 || nReturn == -25) {

                    callbackWiFiAddResult(duid, whole_data, whole_size, nReturn);
                } else {

                    Log.e("AP Mode", "callback_WiFiAdd_Disconnect=" + nReturn);
                }
            } else if (apModePage.getState() >= 5) {

                // From state 5 to 9, any nonzero code waits, then reconnects by IP or rejoins the
                // device network.
                if (nReturn != 0) {
                    waitTenSeconds();
                    if (apModePage.isConnectedToDevWifi()) {
                        apModePage.connectByIp(lifeManager, "GARMETRA");
                    } else {
                        apModePage.connectWifiIfNeeded();
                    }
                }
            }
        }
    }

    private void callbackWiFiAddResult(String duid, byte[] whole_data, int whole_size, int nReturn) {

        if (apModePage == null || !Objects.equals(apModePage.getDevUID(), duid)) {
            Log.e("AP Mode", "callback_WiFiAdd_Result DUID error");
            return;
        }

        // Handles the device's report on the Wi-Fi change from state 10 up. The reported value is
        // stored as the AP result, which the result page and the back button read.
        if (apModePage.getState() >= 10) {

            if (nReturn == 0) {

                String info = new String(whole_data, 0, whole_size);
                WifiSettingsResponse wifiAddResult = JsonUtils.parseCommand(info, WifiSettingsResponse.class);
                apModePage.setResult(wifiAddResult.network.wifiSettingsResult);
                int status = wifiAddResult.network.wifiSettingsResult;

                // 100 repeats the query after 1000 ms on a daemon Timer thread, so polling
                // continues until another value arrives.
                if (status == 100) {

                    Timer timer = new Timer(true);
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            apModePage.queryDeviceInfo(lifeManager, "GARMETRA", "/edilife.cgi");
                        }
                    }, 1000);

                } else if (status == 0) {
                    // 0 completes the setup. The device is disconnected, state 12 marks
                    // completion, the phone's network is restored and the device is saved. When
                    // the wifi.restore broadcast then arrives at state 12, onChildWifiRestore
                    // shows the result after a wait.
                    apModePage.disconnectDevice(lifeManager);
                    apModePage.setState(12);
                    apModePage.restoreWifiAsync();

                    apModePage.saveDevice(databaseManager);
                } else if (status == 2) {
                    // 2 sends the wireless-mode command and leaves the state unchanged.
                    apModePage.setWirelessMode(lifeManager, "GARMETRA", "/edilife.cgi");
                } else if (status == 4) {
                    waitingPage.hideProgress();
                    // 4 and 6 set state 12 and show the result page at once, without restoring the
                    // network.
                    apModePage.setState(12);

                    this.postShowResultPage(apModePage.getDevType(), apModePage.getResult());
                } else if (status == 6) {
                    waitingPage.hideProgress();
                    apModePage.setState(12);
                    // With WEP encryption, 6 is stored as 4, so the result page and the back
                    // button treat it like result 4.
                    if (apModePage.getSeledData().encryption.equals("WEP")) {
                        apModePage.setResult(4);
                    }

                    this.postShowResultPage(apModePage.getDevType(), apModePage.getResult());
                } else {
                    Log.e("AP Mode", "callback_WiFiAdd_Result unknown ");
                }

            } else {

                // -5 waits 10000 ms, plus another 10000 ms for one particular model string. It
                // then repeats the query after 1000 ms if still on the device network, or rejoins
                // the network if not.
                if (nReturn == -5) {
                    waitTenSeconds();
                    String model = apModePage.getLoginData().basic.model;

                    if (model.equalsIgnoreCase("SP-2110W")) {
                        try {
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    if (apModePage.isConnectedToDevWifi()) {
                        Timer timer = new Timer(true);
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                apModePage.queryDeviceInfo(lifeManager, "GARMETRA", "/edilife.cgi");
                            }
                        }, 1000);
                    } else {
                        apModePage.connectWifiIfNeeded();
                    }
                } else {
                    // Other errors wait too. While on the device network, -20 reconnects by IP,
                    // -25 does the same after the extra wait for that model, and any other code
                    // disconnects and restores.
                    waitTenSeconds();
                    if (apModePage.isConnectedToDevWifi()) {
                        if (nReturn == -20) {
                            apModePage.connectByIp(lifeManager, "GARMETRA");
                        } else if (nReturn == -25) {
                            String model = apModePage.getLoginData().basic.model;
                            if (model.equalsIgnoreCase("SP-2110W")) {
                                try {
                                    Thread.sleep(10000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            apModePage.connectByIp(lifeManager, "GARMETRA");
                        } else {
                            apModePage.disconnectDevice(lifeManager);
                            apModePage.restoreWifiAsync();
                            Log.e("AP Mode", "callbackAPModeWiFiResult=" + nReturn);
                        }
                    } else {
                        apModePage.connectWifiIfNeeded();
                    }

                }
            }
        } else {
            Log.e("AP Mode", "callback_WiFiAdd_Result error");
        }

    }

    private void callbackApModeClose(String duid, byte[] whole_data, int whole_size, int nReturn) {

        if (apModePage == null || !Objects.equals(apModePage.getDevUID(), duid)) {
            return;
        }

        // From state 11 up. Success with a parsed result of 1 completes the flow in the same way
        // as status 0 in callbackWiFiAddResult. Any other parsed result is only logged, and the
        // state stays as it was.
        if (apModePage.getState() >= 11) {
            if (nReturn == 0) {
                if (JsonUtils.parseResult(new String(whole_data, 0, whole_size)) == 1) {
                    apModePage.setState(12);
                    apModePage.disconnectDevice(lifeManager);
                    apModePage.restoreWifiAsync();
                    apModePage.saveDevice(databaseManager);
                } else {
                    Log.e("AP Mode", "callbackAPModeClose result fail.");
                }
            } else {
                // On failure, -20 and -25 reconnect by IP while on the device network; any other
                // code disconnects and restores.
                waitTenSeconds();
                if (apModePage.isConnectedToDevWifi()) {
                    if (nReturn != -20 && nReturn != -25) {
                        apModePage.disconnectDevice(lifeManager);
                        apModePage.restoreWifiAsync();
                        Log.e("AP Mode", "callbackAPModeClose=" + nReturn);
                        return;
                    }
                    apModePage.connectByIp(lifeManager, "GARMETRA");
                } else {
                    apModePage.connectWifiIfNeeded();
                }
            }
        }
    }

    private void callbackLogin(String duid, byte[] whole_data, int whole_size, int nReturn) {

        if (apModePage == null || !Objects.equals(apModePage.getDevUID(), duid)) {
            return;
        }

        // Handles every AP login result, choosing first by the current page and then by state. The
        // two page branches reconnect by IP for -20 and -25 and otherwise tear the session down.
        // The state-5 branch opens the login page for -30. Both state branches tear down on other
        // failures while still on the device network.
        Class<?> pageSource = pageFlipper.getCurrentView().getClass();
        if (APMode_LoginPage.class == pageSource) {
            // On the login page, success stores the config and sends the system info. -30 shows
            // the password error and leaves the page open for another try.
            if (apModePage.getState() >= 5) {
                if (nReturn == 0) {
                    DeviceConfig deviceInfo = JsonUtils.parseCommand(new String(whole_data, 0, whole_size), DeviceConfig.class);
                    apModePage.setLoginData(deviceInfo);
                    apModePage.setSystemInfo(lifeManager, "GARMETRA", "/edilife.cgi");
                } else if (nReturn == -30) {
                    waitingPage.hideProgress();
                    ((APMode_LoginPage) pageFlipper.getCurrentView()).showPasswordError();
                } else {
                    waitTenSeconds();
                    if (apModePage.isConnectedToDevWifi()) {
                        if (nReturn != -20 && nReturn != -25) {
                            apModePage.disconnectDevice(lifeManager);
                            apModePage.restoreWifiAsync();
                            Log.e("AP Mode", "callbackLogin login=" + nReturn);
                            return;
                        }
                        apModePage.connectByIp(lifeManager, "GARMETRA");
                    } else {
                        apModePage.connectWifiIfNeeded();
                    }
                }
            }
        } else if (APMode_ChangeDefaultPage.class == pageFlipper.getCurrentView().getClass()) {
            // On the change-default page, from state 6 up: after callbackChangeDefault logs in
            // again with the new password, success continues with setSystemInfo.
            if (apModePage.getState() >= 6) {
                if (nReturn == 0) {
                    DeviceConfig deviceInfo = JsonUtils.parseCommand(new String(whole_data, 0, whole_size), DeviceConfig.class);
                    apModePage.setLoginData(deviceInfo);
                    apModePage.setSystemInfo(lifeManager, "GARMETRA", "/edilife.cgi");
                } else if (nReturn == -30) {
                    waitingPage.hideProgress();
                    ((APMode_ChangeDefaultPage) pageFlipper.getCurrentView()).showLoginError();
                } else {
                    waitTenSeconds();
                    if (apModePage.isConnectedToDevWifi()) {
                        if (nReturn != -20 && nReturn != -25) {
                            apModePage.disconnectDevice(lifeManager);
                            apModePage.restoreWifiAsync();
                            Log.e("AP Mode", "callbackLogin changedefault=" + nReturn);
                            return;
                        }
                        apModePage.connectByIp(lifeManager, "GARMETRA");
                    } else {
                        apModePage.connectWifiIfNeeded();
                    }
                }
            }
        } else if (apModePage.getState() >= 5) {
            // State 5 is the first login after the search.
            if (apModePage.getState() == 5) {
                // first login after the device was found
                if (nReturn == 0) {
                    if (whole_size != 0) {
                        new String(whole_data, 0, whole_size);
                    }
                    DeviceConfig deviceInfo = JsonUtils.parseCommand(new String(whole_data, 0, whole_size), DeviceConfig.class);
                    apModePage.setLoginData(deviceInfo);
                    // A stored password equal to "1234" opens the AP change-default page; any
                    // other stored password goes on to setSystemInfo.
                    if (apModePage.getDevPassword().equals("1234")) {
                        waitingPage.hideProgress();
                        this.postShowApChangeDefaultPage();
                    } else {
                        apModePage.setSystemInfo(lifeManager, "GARMETRA", "/edilife.cgi");
                    }
                } else if (nReturn == -30) {
                    // -30 opens APMode_LoginPage, whose right button stores the typed password and
                    // logs in again.
                    waitingPage.hideProgress();
                    this.postShowLoginPage();
                } else {
                    waitTenSeconds();
                    if (apModePage.isConnectedToDevWifi()) {
                        apModePage.disconnectDevice(lifeManager);
                        apModePage.restoreWifiAsync();
                        Log.e("AP Mode", "callbackLogin 1st login=" + nReturn);
                    } else {
                        apModePage.connectWifiIfNeeded();
                    }
                }
            } else if (nReturn == 0) {
                // After a reconnect, later states resend the step they stand for: 7 the system
                // info, 8 the command from sendDoCommand, 9 the Wi-Fi setup rebuilt from pages
                // still in the stack, 10 the device-info query, and 11 the wireless mode.
                DeviceConfig deviceInfo = JsonUtils.parseCommand(new String(whole_data, 0, whole_size), DeviceConfig.class);
                apModePage.setLoginData(deviceInfo);
                // continue with the step that was interrupted
                if (apModePage.getState() == 7) {
                    apModePage.setSystemInfo(lifeManager, "GARMETRA", "/edilife.cgi");
                } else if (apModePage.getState() == 8) {
                    apModePage.sendDoCommand(lifeManager, "GARMETRA", "/edilife.cgi");
                } else if (apModePage.getState() == 9) {
                    // State 9 rebuilds the same setup the right button sends. The IP page, if
                    // present, switches on static addressing with its values. Open networks use
                    // key index 1, secured ones the password page and hidden ones the hidden-SSID
                    // page. A missing page tears the session down.
                    NetworkSurveyResponse.WifiSurveyEntry seledData = apModePage.getSeledData();
                    APMode_IPPage ipPage = (APMode_IPPage) findChildOfClass(APMode_IPPage.class);
                    if (seledData.channel != -1 && seledData.signal != -1) {
                        if (seledData.encryption.toUpperCase().equals("NONE")) {
                            if (ipPage == null) {
                                apModePage.setDeviceFromSelection(lifeManager, "GARMETRA", "/edilife.cgi", 1, null, 0, null, null, null, null);
                            } else {
                                apModePage.setDeviceFromSelection(lifeManager, "GARMETRA", "/edilife.cgi", 1, null, 1, ipPage.getIPAddr(), ipPage.getMask(), ipPage.getGateway(), ipPage.getDNS());
                            }
                        } else {
                            APMode_WiFiPasswordPage passwordPage = (APMode_WiFiPasswordPage) findChildOfClass(APMode_WiFiPasswordPage.class);
                            if (passwordPage != null) {
                                if (ipPage == null) {
                                    apModePage.setDeviceFromSelection(lifeManager, "GARMETRA", "/edilife.cgi", passwordPage.getWEPKeyIndex(), passwordPage.getPassword(), 0, null, null, null, null);
                                } else {
                                    apModePage.setDeviceFromSelection(lifeManager, "GARMETRA", "/edilife.cgi", passwordPage.getWEPKeyIndex(), passwordPage.getPassword(), 1, ipPage.getIPAddr(), ipPage.getMask(), ipPage.getGateway(), ipPage.getDNS());
                                }
                            } else {
                                apModePage.disconnectDevice(lifeManager);
                                apModePage.restoreWifiAsync();
                                Log.e("AP Mode", "callbackLogin password");
                            }
                        }
                    } else {
                        APMode_HiddenSSIDPage hiddenSSIDPage = (APMode_HiddenSSIDPage) findChildOfClass(APMode_HiddenSSIDPage.class);
                        if (hiddenSSIDPage != null) {
                            if (ipPage == null) {
                                apModePage.setWifiConfig(lifeManager, "GARMETRA", "/edilife.cgi", hiddenSSIDPage.getSSID(), null, null, hiddenSSIDPage.getChannel(), hiddenSSIDPage.getAuth(), hiddenSSIDPage.getEncry(), hiddenSSIDPage.getWEPKeyIndex(), hiddenSSIDPage.getPassword(), 0, null, null, null, null);
                            } else {
                                apModePage.setWifiConfig(lifeManager, "GARMETRA", "/edilife.cgi", hiddenSSIDPage.getSSID(), null, null, hiddenSSIDPage.getChannel(), hiddenSSIDPage.getAuth(), hiddenSSIDPage.getEncry(), hiddenSSIDPage.getWEPKeyIndex(), hiddenSSIDPage.getPassword(), 1, ipPage.getIPAddr(), ipPage.getMask(), ipPage.getGateway(), ipPage.getDNS());
                            }
                        } else {
                            apModePage.disconnectDevice(lifeManager);
                            apModePage.restoreWifiAsync();
                            Log.e("AP Mode", "callbackLogin hidden ssid");
                        }
                    }
                } else if (apModePage.getState() == 10) {
                    apModePage.queryDeviceInfo(lifeManager, "GARMETRA", "/edilife.cgi");
                } else if (apModePage.getState() == 11) {
                    apModePage.setWirelessMode(lifeManager, "GARMETRA", "/edilife.cgi");
                }
            } else {
                waitTenSeconds();
                if (apModePage.isConnectedToDevWifi()) {
                    apModePage.disconnectDevice(lifeManager);
                    apModePage.restoreWifiAsync();
                    Log.e("AP Mode", "callbackLogin=" + nReturn);
                } else {
                    apModePage.connectWifiIfNeeded();
                }
            }
        }
    }

    private void callbackSiteSurvey(String duid, byte[] whole_data, int whole_size, int nReturn) {

        if (apModePage == null || !Objects.equals(apModePage.getDevUID(), duid)) {
            return;
        }

        Class<?> pageSource;
        pageSource = pageFlipper.getCurrentView().getClass();
        // Survey results count only while the AP scan page is current. The page receives the
        // parsed survey, the preview starts for models whose string starts with "IC", and refresh
        // is enabled again.
        if (APMode_ScanPage.class == pageSource) {
            APMode_ScanPage currentView = (APMode_ScanPage) pageFlipper.getCurrentView();

            if (nReturn == 0) {
                waitingPage.hideProgress();

                String info = new String(whole_data, 0, whole_size);
                currentView.onSurveyResult(JsonUtils.parseCommand(info, NetworkSurveyResponse.class));

                if (currentView.getLoginData().basic.model.indexOf("IC")==0) {

                    currentView.requestSnapshot(lifeManager);
                } else {
                    currentView.drawPlaceholder();

                }
                setButtonState(rightButton, R.drawable.m_top_refresh, View.VISIBLE, true);

            } else {

                // On failure, the handler waits, then reconnects by IP for -20 and -25 while on
                // the device network, tears down for other codes, or rejoins when off the network.
                waitTenSeconds();
                if (apModePage.isConnectedToDevWifi()) {
                    if (nReturn != -20 && nReturn != -25) {
                        apModePage.disconnectDevice(lifeManager);
                        apModePage.restoreWifiAsync();
                        Log.e("AP Mode", "callbackAPModeSiteSurvey=" + nReturn);
                        return;
                    }
                    apModePage.connectByIp(lifeManager, "GARMETRA");
                } else {
                    apModePage.connectWifiIfNeeded();
                }
            }
        }
    }

    private void callbackChangeDefault(String duid, int nReturn) {

        if (apModePage == null || !Objects.equals(apModePage.getDevUID(), duid)) {
            return;
        }

        Class<?> pageSource;
        pageSource = pageFlipper.getCurrentView().getClass();
        if (APMode_ChangeDefaultPage.class == pageSource) {
            APMode_ChangeDefaultPage currentView = (APMode_ChangeDefaultPage) pageFlipper.getCurrentView();
            // From state 5 on the AP change-default page.
            if (apModePage != null && apModePage.getState() >= 5) {
                if (nReturn == 0) {
                    // Success waits 5000 ms, stores the new name and password on apModePage, and
                    // logs in again with them. That login's result takes the change-default branch
                    // of callbackLogin.
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    apModePage.setDevName(currentView.getDeviceName());
                    apModePage.setDevPassword(currentView.getPassword());
                    apModePage.loginDevice(lifeManager, "GARMETRA", "/edilife.cgi");
                } else {
                    waitTenSeconds();
                    if (apModePage.isConnectedToDevWifi()) {
                        if (nReturn != -20 && nReturn != -25) {
                            apModePage.disconnectDevice(lifeManager);
                            apModePage.restoreWifiAsync();
                            Log.e("AP Mode", "callbackChangeDefault=" + nReturn);
                            return;
                        }
                        apModePage.connectByIp(lifeManager, "GARMETRA");
                    } else {
                        apModePage.connectWifiIfNeeded();
                    }
                }
            }
        }

    }

    private void callbackSetupTime(String duid, byte[] whole_data, int whole_size, int nReturn) {

        if (apModePage == null || !Objects.equals(apModePage.getDevUID(), duid)) {
            return;
        }

        // From state 7 up, success opens the AP scan page even when the parsed result is not 1;
        // that case is only logged. The scan page's header update then calls sendDoCommand.
        if (apModePage.getState() >= 7) {
            if (nReturn == 0) {
                if (JsonUtils.parseResult(new String(whole_data, 0, whole_size)) != 1) {
                    Log.e("AP Mode", "Failed to setup time");
                }
                waitingPage.hideProgress();
                this.postShowApScanPage();
            } else {
                waitTenSeconds();
                if (apModePage.isConnectedToDevWifi()) {
                    if (nReturn != -20 && nReturn != -25) {
                        apModePage.disconnectDevice(lifeManager);
                        apModePage.restoreWifiAsync();
                        Log.e("AP Mode", "callbackAPModeSetupTime=" + nReturn);
                        return;
                    }
                    apModePage.connectByIp(lifeManager, "GARMETRA");
                } else {
                    apModePage.connectWifiIfNeeded();
                }
            }
        }


    }

    private void callbackSetupWiFi(String duid, byte[] whole_data, int whole_size, int nReturn) {

        if (apModePage == null || !Objects.equals(apModePage.getDevUID(), duid)) {
            Log.e("AP Mode", "callbackAPModeSetupWiFi DUID error");
            return;
        }


        // From state 9 up. A parsed result of 1 sets state 10 and starts pollWifiConnection on a
        // new thread; any other result tears the session down.
        if (apModePage.getState() >= 9) {
            if (nReturn == 0) {
                int result = JsonUtils.parseResult(new String(whole_data, 0, whole_size));
                if (result == 1) {
                    apModePage.setState(10);

                    new Thread(this::pollWifiConnection).start();

                } else {
                    apModePage.disconnectDevice(lifeManager);
                    apModePage.restoreWifiAsync();
                    Log.e("AP Mode", "callbackAPModeSetupWiFi Result fail");
                }
            } else {
                // Errors follow the pattern of callbackWiFiAddResult, except that -25 waits an
                // extra 20000 ms for one particular model string before it reconnects by IP.
                waitTenSeconds();
                if (apModePage.isConnectedToDevWifi()) {
                    if (nReturn == -20) {
                        apModePage.connectByIp(lifeManager, "GARMETRA");
                    } else if (nReturn == -25) {
                        String model = apModePage.getLoginData().basic.model;
                        if (model.equalsIgnoreCase("SP-2110W")) {
                            try {
                                Thread.sleep(10000*2);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        apModePage.connectByIp(lifeManager, "GARMETRA");
                    } else {
                        apModePage.disconnectDevice(lifeManager);
                        apModePage.restoreWifiAsync();
                        Log.e("AP Mode", "callbackAPModeSetupWiFi=" + nReturn);
                    }
                } else {
                    apModePage.connectWifiIfNeeded();
                }
            }
        } else {
            Log.e("AP Mode", "callbackAPModeSetupWiFi error");
        }


    }

}
