/*
 * Hosts a stack of meter and settings pages for one smart plug inside a ViewFlipper and drives the
 * device session behind them. onResume reads the device from the fragment arguments and its
 * database row, builds the first page for its model, and schedules a connect on the shared task
 * manager. The connect reply leads to a login, and login and job replies go to the command thread
 * as packets. Failures, disconnects and job outcomes come back through MainHandler. Local
 * broadcasts push and pop pages, and the animation listeners toggle the title buttons and trim the
 * stack.
 */
package app.mainframe;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmetra.edilife.R;
import com.garmetra.edilife.common.db.DatabaseManager;
import com.garmetra.edilife.common.epns.EPNSCls;
import com.garmetra.edilife.smartplug.page.AdvancedPage;
import com.garmetra.edilife.smartplug.page.BasePage;
import com.garmetra.edilife.smartplug.page.BudgetPage;
import com.garmetra.edilife.smartplug.page.DateTimePage;
import com.garmetra.edilife.smartplug.page.EmailNotifyPage;
import com.garmetra.edilife.smartplug.page.MeterHistoryPage;
import com.garmetra.edilife.smartplug.page.MeterInfoPage;
import com.garmetra.edilife.smartplug.page.MeterPage;
import com.garmetra.edilife.smartplug.page.OverControlPage;
import com.garmetra.edilife.smartplug.page.PlugSettingsPage;
import com.garmetra.edilife.smartplug.page.PushNotifyPage;
import com.garmetra.edilife.smartplug.page.ScheduleListPage;
import com.garmetra.edilife.smartplug.page.SchedulePage;
import com.garmetra.edilife.smartplug.page.ScheduleSettingPage;
import com.garmetra.edilife.smartplug.page.ScheduleSettingsDetailPage;
import com.garmetra.edilife.smartplug.page.TimeZonePage;
import com.garmetra.edilife.smartplug.page.UsageControlPage;
import com.garmetra.edilife.ipcam.page.WaitingPage;
import com.garmetra.edilife.smartplug.widget.MyImageButton;
import com.garmetra.sdk.LifeManager;

import app.cgi.CgiJobManager;
import app.cgi.DialogFactory;
import app.cgi.JsonUtils;
import app.cgi.ScheduleUtils;
import app.cgi.ViewHelper;
import app.data.PowerHistoryMessage;
import app.defaults.DeviceDefaults;
import app.device.model.DeviceInfo2;
import app.device.model.DeviceStatusRequest;
import app.device.settings.ConfigEnvelope;
import app.device.settings.DeviceConfig;
import app.device.settings.NotificationConfig;
import app.device.settings.PushConfig;
import app.device.settings.ScheduleConfig;
import app.device.store.DeviceInfo;
import app.handler.WeakHandler;
import app.notification.NotificationHelper;
import app.page.PageFactory;
import app.state.ComponentHolder;
import app.state.DeviceState;
import app.state.Log2;
import app.task.BaseTask;
import app.task.TaskHandle;
import thread.CustomThreadManager;
import thread.MessagePacket;
import thread.WorkerThread;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;

public class MainFragment extends Fragment {
    private BroadcastReceiver mainFrameReceiver;

    /**
     * Created in onResume the first time and kept across pauses; its callback sends every reply to
     * handleEpnsMessage.
     */
    public EPNSCls epnsClient;

    /**
     * Counts subscribe retries after a failed 9010 reply; retries stop once it reaches 2, and any
     * status-200 reply or sendLogin resets it to 0.
     */
    private int loginRetryCount;

    /**
     * Child 0 is the model's first page; pages pushed later are appended at the end and are
     * removed again when navigation returns past them.
     */
    public ViewFlipper pageFlipper;
    /**
     * Loaded once in onViewCreated. addAndShowView pairs in-from-left with out-to-right for
     * forward moves, while showPreviousView and removeExtraViews pair in-from-right with
     * out-to-left for backward moves.
     */
    public Animation slideInFromLeft;
    public Animation slideInFromRight;
    public Animation slideOutToLeft;
    public Animation slideOutToRight;

    /**
     * Added over the page content and hidden at first; most job outcomes end by calling
     * hideWaitingPage.
     */
    public WaitingPage waitingPage;

    public TextView titleText;
    public ImageView newNotifyIcon;

    public MyImageButton leftButton;
    public MyImageButton rightButton;
    public MyImageButton editButton;
    public MyImageButton switchButton;

    /**
     * Last view that held focus when a title button was pressed; hideKeyboard takes the window
     * token from it and does nothing while it is null.
     */
    public View focusedView;

    /**
     * Started in initDeviceSession once the device row is found. It receives login replies as
     * packet type 1 and successful job replies as type 2, and stays null when no row matched.
     */
    private WorkerThread commandThread;

    /**
     * Set by scheduleConnect and cleared by a successful login; while it is set, each connect
     * reply (job 1) leads to sendLogin.
     */
    private boolean loginPending;
    /**
     * Set only after a password change, just before the deliberate disconnect, so handler code 4
     * hides the waiting page without a failure dialog; scheduleConnect clears it again.
     */
    private boolean reconnectRequested;
    /**
     * Set when reply 9010 arrives with status 200; from then on, later logins skip
     * subscribeEvents.
     */
    private boolean deviceEventsPending;

    /**
     * Taken from the arguments; onLifeResponse drops every event whose uid differs from it.
     */
    private String deviceUid;
    /**
     * Offset carried in the channel of job 11 replies on top of the job type; onLifeResponse
     * subtracts it.
     */
    private int deviceUidNum;

    /**
     * Built in the constructor with this fragment; it sends connect, login and commands and tracks
     * their job states.
     */
    protected final CgiJobManager uiController;
    /**
     * Holds the config objects of this device session; created in initDeviceSession and null until
     * a database row matches.
     */
    protected ComponentHolder jobChain;

    /**
     * Receives status codes 1 to 4 and runs the page pushes and pops that this class posts.
     */
    private final MainHandler handler = new MainHandler(this);

    private LifeCallback lifeCallback;

    /**
     * Pending connect and power-status tasks, kept so that a new schedule can cancel the previous
     * one and at most one of each is queued.
     */
    private TaskHandle connectTask;
    private TaskHandle updateTask;

    public ComponentHolder getJobChain() {
        return jobChain;
    }

    public EPNSCls getEpnsClient() {
        return epnsClient;
    }

    public int getDeviceUidNum(){
        return deviceUidNum;
    }

    public String getDeviceUid(){
        return deviceUid;
    }

    public CgiJobManager getUiController() { return uiController; }

    /**
     * Maps message codes to UI work: 1 resends pending jobs and refreshes a meter page, 2 marks a
     * job with state 1, 3 marks a job by its type, and 4 handles a lost connection.
     */
    private static class MainHandler extends WeakHandler<MainFragment> {
        private final MainFragment owner;

        public MainHandler(MainFragment owner) {
            this.owner = owner;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    owner.hideWaitingPage();
                    // Jobs queued while the link was down are sent again before a visible meter
                    // page redraws.
                    owner.uiController.resendPendingJobs();
                    if (owner.pageFlipper.getCurrentView().getClass() == MeterPage.class ||
                            owner.pageFlipper.getCurrentView().getClass() == MeterInfoPage.class) {
                        ((BasePage) owner.pageFlipper.getCurrentView()).refreshView();
                    }
                    break;
                case 2:
                    // Code 2 is sent only for job 101 returning -25, so that job takes state 1,
                    // the same state the success path uses.
                    owner.uiController.updateJobState((Integer) msg.obj, 1);
                    break;
                case 3:
                    // msg.obj holds the job type. Type 200 gets state 1 and every other type gets
                    // state 2; for example, a failed job 13 becomes updateJobState(13, 2).
                    if ((Integer) msg.obj == 200) {
                        owner.uiController.updateJobState((Integer) msg.obj, 1);
                    } else {
                        owner.uiController.updateJobState((Integer) msg.obj, 2);
                    }
                    break;
                case 4:
                    // After a password change the disconnect was asked for, so no error is shown.
                    // Otherwise a dialog appears only if the user was waiting on the waiting page.
                    if (isReconnectRequested(owner)) {
                        owner.hideWaitingPage();
                    } else {
                        if (owner.waitingPage.getVisibility() == View.VISIBLE) {
                            owner.hideWaitingPage();
                            DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.m_unable_connect, owner.getFragmentManager());
                        }
                    }
                    // Both branches reconnect after 5 s, and scheduleConnect also clears
                    // reconnectRequested.
                    owner.scheduleConnect(5000);
                    break;
            }
        }
    }

    /**
     * Read by the handler's code 4 branch, because the flag is private to the outer instance.
     */
    static boolean isReconnectRequested(MainFragment owner){
        return owner.reconnectRequested;
    }
    /**
     * Routes the four title buttons by view id. Left and edit go to the current page's handlers,
     * right refreshes through the page, switch toggles the history page mode, and other ids are
     * ignored.
     */
    private static class ButtonClickListener implements View.OnClickListener {
        private final MainFragment owner;

        public ButtonClickListener(MainFragment owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.m_main_frame_top_btn_left:
                    owner.onLeftAction();
                    break;
                case R.id.m_main_frame_top_btn_edit:
                    owner.onEditAction();
                    break;
                case R.id.m_main_frame_top_btn_right:
                    onRefreshRequest(owner);
                    break;
                case R.id.m_main_frame_top_btn_switch:
                    onHistoryRequest(owner);
                    break;
                default:
                    break;
            }
        }
    }
    static void onRefreshRequest(MainFragment owner){
        owner.refreshCurrentPage();
    }

    static void onHistoryRequest(MainFragment owner){
        owner.showHistoryPage();
    }

    /**
     * Forwards only main events, to onLifeResponse; audio and video callbacks do nothing. It is
     * registered in onResume and cleared in onPause.
     */
    private static class LifeCallback implements LifeManager.LifeCallbackListener {
        private final MainFragment owner;

        public LifeCallback(MainFragment owner) {
            this.owner = owner;
        }

        @Override
        public void onAudioData(String arg0, byte[] arg1, int arg2, int arg3, long arg4) {

        }
        @Override
        public void onMainEvent(String uid, int nJobType, int nChannel, byte[] pData, int nLen, int nRet) {
            owner.onLifeResponse(uid, nJobType, nChannel, pData, nLen, nRet);
        }
        @Override
        public void onVideoFrame(String arg0, byte[] arg1, int arg2, int arg3,
                                 int arg4, int arg5, int arg6, long arg7) {

        }
    }

    /**
     * Runs on the shared task manager. It waits delay ms, lets the controller retry its failed
     * jobs, then connects with the uid and the MAC, user name and password in DeviceState; the
     * connect reply arrives later as job 1.
     */
    private static class ConnectRunnable extends BaseTask<Boolean> {
        private final MainFragment owner;
        private int delay;

        public ConnectRunnable(MainFragment owner, int delay) {
            this.delay = delay;
            this.owner = owner;
        }

        @Override
        public String getName() {
            return "ConnectRunnable";
        }

        @Override
        public Boolean call() throws Exception {
            // The delay is a sleep inside the task, so scheduleConnect(5000) waits 5 s on the
            // worker before connecting.
            Thread.sleep(delay);

            owner.uiController.retryFailedJobs();
            owner.uiController.connect(owner.getDeviceUid(),
                    DeviceState.getInstance().deviceMac,
                    DeviceState.getInstance().deviceUsername,
                    DeviceState.getInstance().devicePassword);

            return true;
        }
    }

    /**
     * Waits delay ms and then asks the controller for the power status; it is scheduled 500 ms
     * after a power switch result.
     */
    private static class UpdateRunnable extends BaseTask<Boolean> {
        private final MainFragment owner;
        private int delay;

        public UpdateRunnable(MainFragment owner, int delay) {
            this.delay = delay;
            this.owner = owner;
        }

        @Override
        public String getName() {
            return "UpdateRunnable";
        }

        @Override
        public Boolean call() throws Exception {
            Thread.sleep(delay);
            owner.uiController.requestPowerStatus();
            return true;
        }
    }

    /**
     * The receiver is created once so that the same instance is registered in onResume and
     * unregistered in onPause. The action strings must match registerFrameReceiver exactly; the
     * "previous" action uses a different prefix from the other two.
     */
    public MainFragment() {
        mainFrameReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // next pushes a page chosen by the intent's target, previous pops one, and go
                // pushes the history page; any other action falls through with no effect.
                if (action.equals("com.garmetra.edilife.smartplug.mainframe.action.next")) {
                    onNextAction(MainFragment.this, intent);
                } else if (action.equals("com.garmetra.airbox.smartplug.mainframe.action.previous")) {
                    onPreviousAction(MainFragment.this);
                } else if (action.equals("com.garmetra.edilife.smartplug.mainframe.callback.action.go")) {
                    onGoAction(MainFragment.this);
                }
            }
        };

        // A new fragment starts with no login pending, no reconnect request and no retries
        // counted.
        this.reconnectRequested = false;
        this.deviceEventsPending = false;
        this.loginRetryCount = 0;
        this.uiController = new CgiJobManager(this);
        this.loginPending = false;
        this.focusedView = null;
    }

    /**
     * The arguments must carry the device JSON under the switch data key, or initFromArguments
     * builds no pages.
     */
    public static MainFragment newInstance(Bundle args) {
        MainFragment fragment = new MainFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log2.log("MainFragment", "error", hashCode() + " onCreate");

        // super receives null, so saved fragment state is not passed to the base class.
        super.onCreate(null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.log("MainFragment", "error", hashCode() + " onCreateView");

        // The view is inflated without being attached; the fragment manager adds the returned
        // root.
        return inflater.inflate(R.layout.sp_main_frame, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log2.log("MainFragment", "error", hashCode() + " onViewCreated");

        super.onViewCreated(view, savedInstanceState);

        // les divers views
        pageFlipper = view.findViewById(R.id.sp_home_frame_lay_page);

        // les animations de glissements
        slideInFromLeft = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.m_in_from_left);
        // setAnimationListeners runs only after all four animations are loaded, since it sets
        // listeners on two of them.
        slideInFromRight = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.m_in_from_right);
        slideOutToLeft = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.m_out_to_left);
        slideOutToRight = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.m_out_to_right);
        setAnimationListeners();

        // la page de chargement
        waitingPage = new WaitingPage(getActivity().getApplicationContext());
        // Hidden at start and added as the last child, so it draws over the page content when
        // shown.
        waitingPage.setVisibility(View.GONE);
        FrameLayout contentLay = view.findViewById(R.id.sp_home_frame_lay_content);
        contentLay.addView(waitingPage);

        // la barre de titre avec les 4 boutons
        titleText = view.findViewById(R.id.m_main_frame_top_txt_title);
        newNotifyIcon = view.findViewById(R.id.m_main_frame_top_txt_new_notify);
        leftButton = view.findViewById(R.id.m_main_frame_top_btn_left);
        rightButton = view.findViewById(R.id.m_main_frame_top_btn_right);
        editButton = view.findViewById(R.id.m_main_frame_top_btn_edit);
        switchButton = view.findViewById(R.id.m_main_frame_top_btn_switch);

        // One listener instance serves all four buttons and dispatches by view id.
        ButtonClickListener listener = new ButtonClickListener(this);
        leftButton.setOnClickListener(listener);
        rightButton.setOnClickListener(listener);
        editButton.setOnClickListener(listener);
        switchButton.setOnClickListener(listener);
    }

    @Override
    public void onResume() {
        Log2.log("MainFragment", "error", hashCode() + " onResume");

        super.onResume();

        // client d'abonnement: made before the connect, because a login reply subscribes with it
        initEpnsClient();

        // The callback is registered before initFromArguments, whose scheduleConnect starts the
        // connect whose reply arrives through this callback.
        setupLifeCallback();
        initFromArguments();

        // pour la gestion des intent
        registerFrameReceiver();
    }

    @Override
    public void onPause() {
        Log2.log("MainFragment", "error", hashCode() + " onPause");

        super.onPause();

        // onResume registers the callback again through setupLifeCallback
        LifeManager.getInstance().setLifeCallbackListener(null);

        // quitter le device en cour
        disconnectDevice();

        // pour la gestion des intent
        unregisterFrameReceiver();
    }

    @Override
    public void onDetach() {
        Log2.log("MainFragment", "error", hashCode() + " onDetach");

        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        Log2.log("MainFragment", "error", "Frag onDestroyView : " + hashCode());

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log2.log("MainFragment", "error", hashCode() + " onDestroy");

        super.onDestroy();

        CustomThreadManager.getInstance().stop();
        CustomThreadManager.resetInstance();

        // enlever la vue des pages
        pageFlipper.removeAllViews();

        quitCommandThread();
    }

    /**
     * Edit is left out, so it stays usable during page animations.
     */
    private void setNavButtonsEnabled(Boolean enabled) {
        rightButton.setEnabled(enabled);
        leftButton.setEnabled(enabled);
        switchButton.setEnabled(enabled);
    }

    /**
     * Keeps the previously captured view when nothing has focus, so the keyboard can still be
     * hidden after focus is lost.
     */
    public void captureFocusedView(Activity activity) {
        final View view = activity.getCurrentFocus();
        if (view == null) {
            return;
        }
        focusedView = view;
    }

    public void onEditAction() {
        captureFocusedView(getActivity());
        ((BasePage) pageFlipper.getCurrentView()).onEditButtonClick();
    }

    /**
     * Ignored while the button is disabled, which is the case during slide animations; after the
     * page handles the press, queued controller commands are cleared.
     */
    public void onLeftAction() {
        if (!leftButton.isEnabled()) {
            return;
        }
        hideWaitingPage();
        captureFocusedView(getActivity());
        ((BasePage) pageFlipper.getCurrentView()).onLeftButtonClick();
        uiController.clearCommands();
    }

    /**
     * Runs when a forward slide starts. The flipper already shows the new page, so that page's
     * title is set and, if it implements PageCallbacks, its data is requested.
     */
    public void onInAnimationStart() {
        // disable navigation buttons
        setNavButtonsEnabled(false);

        // mise a jour du titre
        ((BasePage) pageFlipper.getCurrentView()).setTitle();

        if (pageFlipper.getCurrentView() instanceof BasePage.PageCallbacks) {
            BasePage.PageCallbacks page = (BasePage.PageCallbacks) pageFlipper.getCurrentView();
            page.getData();
        }
    }

    /**
     * Forward slide finished: buttons come back, the keyboard hides, and the new page takes button
     * style 2 and redraws.
     */
    public void onInAnimationEnd() {
        // enable navigation buttons
        setNavButtonsEnabled(true);

        // cacher le clavier
        hideKeyboard(requireActivity());

        BasePage page = (BasePage) pageFlipper.getCurrentView();
        page.setBtnStyle(2);
        page.refreshView();
    }

    /**
     * Backward slide started. The current view is the page being returned to, and a schedule page
     * redraws its bars before the title is set.
     */
    public void onOutAnimationStart() {
        // disable navigation buttons
        setNavButtonsEnabled(false);
        if (pageFlipper.getCurrentView().getClass() == SchedulePage.class) {
            ((SchedulePage) pageFlipper.getCurrentView()).refreshBars();
        }
        ((BasePage) pageFlipper.getCurrentView()).setTitle();
    }

    /**
     * Backward slide finished. Pages above the current one are dropped, a schedule setting page
     * returns to list mode 0, and the page takes button style 1.
     */
    public void onOutAnimationEnd() {
        // enable navigation buttons
        setNavButtonsEnabled(true);

        // cacher le clavier
        hideKeyboard(requireActivity());

        // Dropping the pages after the one now shown makes the stack shrink as the user goes back.
        removeViewsAfterCurrent();
        // metre a jour les boutons
        if (pageFlipper.getCurrentView().getClass() == ScheduleSettingPage.class) {
            ScheduleSettingPage controller = (ScheduleSettingPage) pageFlipper.getCurrentView();
            ScheduleSettingPage.setListMode(0);
            controller.refreshSwitchState();
        }
        BasePage page = (BasePage) pageFlipper.getCurrentView();
        page.setBtnStyle(1);
        page.refreshView();
    }

    /**
     * Needs a captured focusedView because the token comes from it; any exception while hiding is
     * printed and swallowed so that navigation continues.
     */
    public void hideKeyboard(Activity activity) {
        if (focusedView == null) {
            return;
        }
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Does nothing before onViewCreated has created the waiting page.
     */
    public void hideWaitingPage() {
        if (waitingPage == null) return;
        waitingPage.hide();
    }


    /**
     * Picks the first page from the model name in DeviceState. The first model string gets the
     * advanced page with only the left button kept, and the other two get the meter page and keep
     * the right button as well. Any other model adds no page, so the flipper stays empty and
     * initFromArguments rebuilds on the next resume.
     */
    public void setupModelPages(String sModelName) {
        BasePage page = null;
        if (sModelName.equalsIgnoreCase("SP-1101W")) {
            editButton.setVisibility(View.GONE);
            newNotifyIcon.setVisibility(View.GONE);
            rightButton.setVisibility(View.GONE);
            switchButton.setVisibility(View.GONE);
            page = PageFactory.createAdvancedPage(this);
            page.setTitle();
            page.setBtnStyle(2);
            page.setEnabled(true);
        } else if (sModelName.equalsIgnoreCase("SP-2101W") || sModelName.equalsIgnoreCase("SP-2110W")) {
            editButton.setVisibility(View.GONE);
            newNotifyIcon.setVisibility(View.GONE);
            switchButton.setVisibility(View.GONE);
            page = PageFactory.createMeterPage(this);
            page.setTitle();
            page.setBtnStyle(0);
            page.setEnabled(true);
        }
        if (page != null) {
            pageFlipper.addView(page);
        }
    }

    /**
     * Forward moves fire the in-listeners and backward moves fire the out-listeners, because only
     * slideInFromLeft and slideOutToLeft get a listener.
     */
    private void setAnimationListeners() {
        // seter l'interface
        slideInFromLeft.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
                onInAnimationStart();
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                onInAnimationEnd();
            }
        });
        slideOutToLeft.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
                onOutAnimationStart();
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                onOutAnimationEnd();
            }
        });
    }

    /**
     * Builds state only while the flipper is empty, so resuming with pages already stacked keeps
     * them; the connect at the end runs on every resume.
     */
    private void initFromArguments() {
        if (pageFlipper != null && pageFlipper.getChildCount() == 0) {
            // initialiser les defauts
            Bundle args = getArguments();
            if (args != null) {
                String deviceString = args.getString("com.garmetra.edilife.mainactivity.switch.data");
                DeviceStatusRequest device = JsonUtils.fromJson(deviceString, DeviceStatusRequest.class);
                // When parsing yields null, no uid or page is set, but the connect is still
                // scheduled.
                if (device != null) {
                    this.deviceUid = device.duid;
                    DeviceState.getInstance().powerSwitch = device.power;

                    // Must run before setupModelPages, because it fills DeviceState.deviceModel from
                    // the database.
                    initDeviceSession();
                    setupModelPages(DeviceState.getInstance().deviceModel);

                    // offset that device message ids carry on top of the job id
                    char[] ch = "FOLD".toCharArray();
                    int nTotal = 0;
                    for (char c : ch) {
                        nTotal += (int) c;
                    }

                    // The sum is 70 + 79 + 76 + 68 = 293, so a job 11 reply whose channel is 294
                    // is job 1.
                    this.deviceUidNum = nTotal;

                    Log2.log("MainFragment", "info", "============DEVICE INFO===============" + "\n" + "USER : " + DeviceState.getInstance().deviceUsername + "\n" +
                            "DEVICE MAC : " + DeviceState.getInstance().deviceMac + "\n" + "DEVICE MODEL : " + DeviceState.getInstance().deviceModel + "\n" + "DEVICE strDeviceUID : " + this.deviceUid + "\n" + "DEVICE nDeviceUID : " + this.deviceUidNum + "\n" +
                            "============DEVICE INFO===============");
                }
            }
        }
        scheduleConnect(0);
    }

    private void initDeviceSession() {

        // Scans the saved devices for the row whose duid equals deviceUid, and the break means
        // only the first match is used. With no match, the session objects, the command thread and
        // the DeviceState fields are left as they were.
        List<DeviceInfo> devices = DatabaseManager.getInstance(getActivity().getApplicationContext()).getDevices();
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).duid.equals(deviceUid)) {
                this.jobChain = new ComponentHolder();
                jobChain.setFrameSource(new app.device.settings.DeviceState());
                jobChain.setRecordSource(new DeviceConfig());
                jobChain.setPairSource(new ScheduleConfig());
                jobChain.setStreamSource(new NotificationConfig());
                jobChain.setNetSource(new PushConfig());
                jobChain.setSchedSource(new ConfigEnvelope());
                jobChain.setDecoderSource(new PowerHistoryMessage());
                // The command thread takes jobChain, so it starts only after all seven sources are
                // set.
                startCommandThread();

                // The database row's login, name, mac, model and push sound are copied over.
                DeviceState.getInstance().deviceUsername = devices.get(i).username;
                DeviceState.getInstance().devicePassword = devices.get(i).password;
                DeviceState.getInstance().deviceLabel = devices.get(i).name;
                DeviceState.getInstance().deviceMac = devices.get(i).mac;
                DeviceState.getInstance().deviceModel = devices.get(i).modelName;
                DeviceState.getInstance().upgradeStatus = 0;
                // The unit price and the day, week and month energy restart at zero for each
                // device session.
                DeviceState.getInstance().unitPrice = new BigDecimal(0);
                DeviceState.getInstance().dayEnergy = new BigDecimal(0);
                DeviceState.getInstance().weekEnergy = new BigDecimal(0);
                DeviceState.getInstance().monthEnergy = new BigDecimal(0);
                DeviceState.getInstance().pushSound = devices.get(i).pushSound;

                ScheduleUtils.resetSchedules();
                break;
            }
        }
    }

    /**
     * Gives the thread the handler so it can post back, together with this session's component
     * holder.
     */
    private void startCommandThread() {
        this.commandThread = new WorkerThread(getActivity().getApplicationContext(),
                handler, jobChain);
        this.commandThread.start();
    }

    private void quitCommandThread() {
        // Null when no device row matched, in which case only the log line runs.
        if (commandThread != null) {
            commandThread.quit();
        }
        Log2.log("MainFragment", "error", "QUIT HANDLER THREAD");
    }

    private void disconnectDevice() {
        uiController.disconnect(deviceUid);
        Log2.log("MainFragment", "error", "DISCONNECT TO THE DEVICE");
    }

    /**
     * One callback instance is reused across resumes; onPause sets the listener back to null.
     */
    private void setupLifeCallback() {
        if (lifeCallback == null) {
            lifeCallback = new LifeCallback(this);
        }
        LifeManager.getInstance().setLifeCallbackListener(lifeCallback);
    }

    /**
     * Must list the action strings the receiver compares. Local broadcasts stay inside the app
     * process.
     */
    private void registerFrameReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.garmetra.edilife.smartplug.mainframe.action.next");
        filter.addAction("com.garmetra.airbox.smartplug.mainframe.action.previous");
        filter.addAction("com.garmetra.edilife.smartplug.mainframe.callback.action.go");
        filter.addAction("com.garmetra.edilife.smartplug.mainframe.callback.mode.edit");
        filter.addAction("com.garmetra.edilife.smartplug.mainframe.callback.mode.refresh");
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(mainFrameReceiver, filter);
    }

    private void unregisterFrameReceiver() {
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(mainFrameReceiver);
        Log2.log("MainFragment", "error", "UNREGISTER MAIN FRAME'S RECEIVER");
    }

    /**
     * Finds the index of the page shown, then removes every child after it, starting from the end.
     * For example, with pages 0 to 3 and page 1 shown, children 3 and 2 are removed.
     */
    private void removeViewsAfterCurrent() {
        int nCurrent = 0;
        for (int i = 0; i < pageFlipper.getChildCount(); i++) {
            if (pageFlipper.getChildAt(i) == pageFlipper.getCurrentView()) {
                nCurrent = i;
            }
        }
        for (int i = (pageFlipper.getChildCount() - 1); i > nCurrent; i--) {
            pageFlipper.removeViewAt(i);
            System.gc();
        }
    }

    static void onNextAction(MainFragment owner, Intent intent){
        owner.handleNextAction(intent);
    }

    /**
     * Numbers are the targets the pages send. Page numbers without a case, such as 4, 6, 14, 15
     * or anything above 18, yield null.
     */
    private BasePage createPage(int nPageNum){
        BasePage page = null;
        switch (nPageNum) {
            case 0:
                page = PageFactory.createAdvancedPage(this);
                break;
            case 1:
                page = PageFactory.createBudgetPage(this);
                break;
            case 2:
                page = PageFactory.createDateTimePage(this);
                break;
            case 3:
                page = PageFactory.createEmailNotifyPage(this);
                break;
            case 5:
                page = PageFactory.createMeterInfoPage(this);
                break;
            case 7:
                page = PageFactory.createOverControlPage(this);
                break;
            case 8:
                page = PageFactory.createPlugSettingsPage(this);
                break;
            case 9:
                page = PageFactory.createPlugUsageAlarm(this);
                break;
            case 10:
                page = PageFactory.createPushNotifyPage(this);
                break;
            case 11:
                page = PageFactory.createPushSoundPage(this);
                break;
            case 12:
                // today's day of the week, 1 = Monday ... 7 = Sunday
                page = PageFactory.createScheduleSettingPage(this, (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1);
                break;
            case 13:
                page = PageFactory.createSchedulePage(this);
                break;
            case 16:
                page = PageFactory.createTimeZonePage(this);
                break;
            case 17:
                page = PageFactory.createUsageControlPage(this);
                break;
            case 18:
                page = PageFactory.createPlugQRCodeSharePage(this);
                break;
            default:
                break;
        }
        return page;
    }

    /**
     * The target extra picks the next page, and Bundle.getInt returns 0 when it is missing. From a
     * schedule page it is passed to the list page. From a schedule setting page, 0 means a new
     * entry (mode 2, no schedule) and any other value edits DeviceState.currentSchedule (mode 1).
     * Elsewhere it selects a case in createPage, so a missing target opens the advanced page.
     */
    private void handleNextAction(Intent intent){
        Bundle extra;
        int nTarget;
        if (pageFlipper.getCurrentView().getClass() == SchedulePage.class) { // schedule list page
            extra = intent.getExtras();
            nTarget = extra.getInt("target");
            extra.clear();
            extra.remove("target");

            BasePage page = PageFactory.createScheduleListPage(this, nTarget);
            postAddView(page);
        } else if (pageFlipper.getCurrentView().getClass() == ScheduleSettingPage.class) { // schedule setting detail page
            ScheduleSettingPage page = (ScheduleSettingPage) pageFlipper.getCurrentView();
            extra = intent.getExtras();
            nTarget = extra.getInt("target");
            extra.clear();
            extra.remove("target");
            BasePage tempPage;
            if (nTarget == 0) {
                tempPage = PageFactory.createScheduleSettingsDetailPage(this, null, 2, page.dayIndex);
            } else {
                tempPage = PageFactory.createScheduleSettingsDetailPage(this, DeviceState.getInstance().currentSchedule, 1, page.dayIndex);
            }
            postAddView(tempPage);
        } else {
            extra = intent.getExtras();
            nTarget = extra.getInt("target");
            extra.clear();
            extra.remove("target");
            postAddView(createPage(nTarget));
        }
    }

    /**
     * showNext displays the child after the current one, which is the new page only when the
     * current page is the last child; onOutAnimationEnd keeps that true by trimming on each
     * backward move.
     */
    private void addAndShowView(View page) {
        pageFlipper.addView(page);
        pageFlipper.setInAnimation(slideInFromLeft);
        pageFlipper.setOutAnimation(slideOutToRight);
        pageFlipper.showNext();
    }

    /**
     * Queues the add on the fragment's handler instead of changing the flipper inside the caller.
     */
    private void postAddView(View page) {
        handler.post(() -> addAndShowView(page));
    }

    static void onPreviousAction(MainFragment owner){
        owner.goToPreviousPage();
    }

    private void onEpnsMessage(DeviceDefaults gcmMessage) {
        handleEpnsMessage(gcmMessage);
    }

    /**
     * Jumps back to the first page and removes all the others; a child count of 3 becomes 1 after
     * two removals. It runs when a usage control save succeeds with exactly three pages.
     */
    private void removeExtraViews() {
        pageFlipper.setInAnimation(slideInFromRight);
        pageFlipper.setOutAnimation(slideOutToLeft);
        pageFlipper.setDisplayedChild(0);
        int nPageCount = pageFlipper.getChildCount();
        while (nPageCount > 1) {
            pageFlipper.removeViewAt(nPageCount - 1);
            nPageCount = pageFlipper.getChildCount();
            System.gc();
        }
    }

    /**
     * In these messages, type holds the code, delay holds the status string and state holds a
     * count. Messages are ignored when the status is null or the fragment is detached.
     */
    private void handleEpnsMessage(DeviceDefaults gcmMessage) {
        Log2.log("MainFragment", "info", "CODE : " + gcmMessage.type + ", STATUS : " + gcmMessage.delay);

        if (gcmMessage.delay != null && getActivity() != null) {
            // For status 200: 9010 marks events pending and calls notifyEventsReady, 9040 asks for
            // the push count, 9070 sets the badge from state parsed as an int, and 9020 is only
            // logged.
            if (gcmMessage.delay.equals("200")) {
                if (gcmMessage.type.equals("9010")) {
                    deviceEventsPending = true;
                    notifyEventsReady();
                } else if (gcmMessage.type.equals("9040")) {
                    epnsClient.queryPushNum();
                } else if (gcmMessage.type.equals("9070")) {
                    Log2.log("MainFragment", "info", "EVENT COUNTS : " + gcmMessage.state);
                    NotificationHelper.setBadgeCount(getActivity().getApplicationContext(), Integer.parseInt(gcmMessage.state));
                } else if (gcmMessage.type.equals("9020")) {
                    Log2.log("MainFragment", "ERROR", "DEREGISTER FORM EPNS");
                }

                // Any status-200 reply, whatever its code, resets the retry count.
                loginRetryCount = 0;
            } else {
                // For other statuses: 9010 sends subscribeEvents again while fewer than two
                // retries have run, so at most two extra attempts follow. 9040 calls
                // notifyEventsReady, 9070 repeats the push count query, and 9020 calls
                // unsubscribeEvents.
                if (gcmMessage.type.equals("9010")) {
                    if (loginRetryCount < 2) {
                        subscribeEvents();
                        loginRetryCount++;
                    }
                } else if (gcmMessage.type.equals("9040")) {
                    notifyEventsReady();
                } else if (gcmMessage.type.equals("9070")) {
                    epnsClient.queryPushNum();
                } else if (gcmMessage.type.equals("9020")) {
                    unsubscribeEvents();
                }
            }
        }
    }

    /**
     * Backward move to the child before the current one; onOutAnimationEnd then removes the page
     * that was left.
     */
    private void showPreviousView() {
        pageFlipper.setInAnimation(slideInFromRight);
        pageFlipper.setOutAnimation(slideOutToLeft);
        pageFlipper.showPrevious();
    }

    /**
     * Public so that pages can go back; the move runs later from the handler's queue.
     */
    public void postShowPrevious() {
        handler.post(this::showPreviousView);
    }

    private void goToPreviousPage() {
        postShowPrevious();
    }

    static void onGoAction(MainFragment owner){
        owner.pushHomeMenuPage();
    }

    /**
     * The go action pushes the meter history page on top of the current stack.
     */
    private void pushHomeMenuPage() {
        BasePage page = PageFactory.createMeterHistoryPage(this);
        postAddView(page);
    }

    /**
     * A uid of 64 or more characters is sent as the identifier; shorter uids fall back to the MAC
     * held in deviceMac. The same rule applies in the two methods below.
     */
    private void subscribeEvents() {
        if (deviceUid.length() >= 64) {
            epnsClient.sendEventSound(deviceUid, DeviceState.getInstance().deviceUsername, DeviceState.getInstance().devicePassword, DeviceState.getInstance().pushSound, null);
        } else {
            epnsClient.sendEventSound(DeviceState.getInstance().deviceMac, DeviceState.getInstance().deviceUsername, DeviceState.getInstance().devicePassword, DeviceState.getInstance().pushSound, null);
        }
    }

    /**
     * Called after reply 9020 with a status other than 200, and after the device is removed (job
     * 100).
     */
    private void unsubscribeEvents() {
        if (deviceUid.length() >= 64) {
            epnsClient.registerDevice(deviceUid, DeviceState.getInstance().deviceUsername, DeviceState.getInstance().devicePassword);
        } else {
            epnsClient.registerDevice(DeviceState.getInstance().deviceMac, DeviceState.getInstance().deviceUsername, DeviceState.getInstance().devicePassword);
        }
    }

    /**
     * Called when 9010 succeeds and when 9040 fails.
     */
    private void notifyEventsReady() {
        if (deviceUid.length() >= 64) {
            epnsClient.deleteDevice(deviceUid, DeviceState.getInstance().deviceUsername, DeviceState.getInstance().devicePassword);
        } else {
            epnsClient.deleteDevice(DeviceState.getInstance().deviceMac, DeviceState.getInstance().deviceUsername, DeviceState.getInstance().devicePassword);
        }
    }

    /**
     * onResume calls this every time; the null check keeps one client and one callback per
     * fragment.
     */
    private void initEpnsClient() {
        if (epnsClient == null) {
            this.epnsClient = new EPNSCls(getActivity());
            epnsClient.setCallback((msg) -> onEpnsMessage(msg));
        }
    }

    /**
     * The right button hands the press to the current page; only the meter-page models keep that
     * button visible.
     */
    private void refreshCurrentPage() {
        captureFocusedView(getActivity());
        BasePage page = (BasePage) pageFlipper.getCurrentView();
        page.onRightButtonClick();
    }

    /**
     * Acts only while the history page is shown, and passes the switch button to the page's mode
     * toggle.
     */
    private void showHistoryPage() {
        if (pageFlipper.getCurrentView().getClass() == MeterHistoryPage.class) {
            ((MeterHistoryPage) pageFlipper.getCurrentView()).onModeToggle(switchButton);
        }
    }

    /**
     * Called for a failed job type. Most types restore the matching page if it is visible and show
     * a failure dialog, while job 102 shows a dialog only on the advanced page. In every case the
     * waiting page hides and the command for this uid and type is removed.
     */
    public void onSetupFailed(int nJobType){
        if (nJobType != 102) {
            switch (nJobType) {
                case 1:
                    // setup power failed
                    if (pageFlipper.getCurrentView().getClass() == MeterPage.class) {
                        MeterPage frame = (MeterPage) pageFlipper.getCurrentView();
                        frame.saveState();
                        // The meter page saves its state and ends the switch wait, and the power
                        // status is requested again after 500 ms.
                        frame.setSwitchDone();

                        scheduleUpdate(500);
                    }
                    DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.failed_setup_power, getFragmentManager());
                    break;
                case 2:
                    if (pageFlipper.getCurrentView().getClass() == PlugSettingsPage.class) {
                        PlugSettingsPage settingsPage = (PlugSettingsPage) pageFlipper.getCurrentView();
                        settingsPage.restoreSettings();
                        settingsPage.refreshView();
                    }
                    DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.settings_changename_failed, getFragmentManager());
                    break;
                case 3:
                    if (pageFlipper.getCurrentView().getClass() == PlugSettingsPage.class) {
                        PlugSettingsPage settingsPage = (PlugSettingsPage) pageFlipper.getCurrentView();
                        settingsPage.restoreSettings();
                        settingsPage.refreshView();
                    }
                    DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.settings_changepassword_failed, getFragmentManager());
                    break;
                case 4:
                    if (pageFlipper.getCurrentView().getClass() == DateTimePage.class) {
                        DateTimePage tzPage = (DateTimePage) pageFlipper.getCurrentView();
                        tzPage.saveDst();
                        tzPage.setDstFailed();
                    }
                    DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.dialog_setup_dst_failed, getFragmentManager());
                    break;
                case 5:
                    if (pageFlipper.getCurrentView().getClass() == DateTimePage.class) {
                        DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.m_setup_failed, getFragmentManager());
                    }
                    break;
                case 6:
                    if (pageFlipper.getCurrentView().getClass() == DateTimePage.class) {
                        DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.m_setup_failed, getFragmentManager());
                    }
                    break;
                case 7:
                    if (pageFlipper.getCurrentView().getClass() == PushNotifyPage.class) {
                        DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.m_setup_failed, getFragmentManager());
                    }
                    break;
                case 8:
                    if (pageFlipper.getCurrentView().getClass() == EmailNotifyPage.class) {
                        DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.m_setup_failed, getFragmentManager());
                    }
                    break;
                case 9:
                    // Job 9 covers both the over control page and the usage control page.
                    if (pageFlipper.getCurrentView().getClass() == OverControlPage.class || pageFlipper.getCurrentView().getClass() == UsageControlPage.class) {
                        DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.m_setup_failed, getFragmentManager());
                    }
                    break;
                case 10:
                    if (pageFlipper.getCurrentView().getClass() == ScheduleSettingsDetailPage.class) {
                        ScheduleSettingsDetailPage scheduleSetting = (ScheduleSettingsDetailPage) pageFlipper.getCurrentView();
                        scheduleSetting.setScheduleFailed();
                    }
                    DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.m_setup_failed, getFragmentManager());
                    break;
                case 11:
                    if (pageFlipper.getCurrentView().getClass() == ScheduleSettingPage.class) {
                        ScheduleSettingPage scheduleSetting = (ScheduleSettingPage) pageFlipper.getCurrentView();
                        scheduleSetting.setSchedulePowerFailed();
                    }
                    DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.m_setup_failed, getFragmentManager());
                    break;
                case 12:
                    if (pageFlipper.getCurrentView().getClass() == ScheduleSettingPage.class) {
                        ScheduleSettingPage scheduleSetting = (ScheduleSettingPage) pageFlipper.getCurrentView();
                        // Mode 1 reports a failed delete and any other mode a failed switch; both
                        // leave the list in mode 0.
                        if (ScheduleSettingPage.getListMode() == 1) {
                            scheduleSetting.setSingleDelFailed();
                            ScheduleSettingPage.setListMode(0);
                        } else {
                            scheduleSetting.setSingleSwitchFailed();
                            ScheduleSettingPage.setListMode(0);
                        }
                    }
                    DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.m_setup_failed, getFragmentManager());
                    break;
                case 13:
                    if (pageFlipper.getCurrentView().getClass() == BudgetPage.class) {
                        BudgetPage budget = (BudgetPage) pageFlipper.getCurrentView();
                        // Each of the three price pages undoes the price it showed before
                        // redrawing, and the history page also resets its mode.
                        budget.revertPrice();
                        budget.refreshView();
                    } else if (pageFlipper.getCurrentView().getClass() == MeterHistoryPage.class) {
                        MeterHistoryPage historyPage = (MeterHistoryPage) pageFlipper.getCurrentView();
                        historyPage.resetMode();
                        historyPage.onPriceChanged();
                    } else if (pageFlipper.getCurrentView().getClass() == UsageControlPage.class) {
                        UsageControlPage usageControlPage = (UsageControlPage) pageFlipper.getCurrentView();
                        usageControlPage.clearPrice();
                        usageControlPage.refreshView();
                    }
                    DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.m_setup_failed, getFragmentManager());
                    break;
                default:
                    // Unlisted types, for example 50, show the generic data failure text.
                    if (pageFlipper.getCurrentView().getClass() == DateTimePage.class) {
                        ((DateTimePage) pageFlipper.getCurrentView()).refreshView();
                    }
                    DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.sp_failed_get_data, getFragmentManager());
                    break;
            }
        } else if (pageFlipper.getCurrentView().getClass() == AdvancedPage.class) {
            DialogFactory.showMessageOnlyDialog(null, R.string.m_setup_failed, R.string.m_setup_failed, getFragmentManager());
        }
        hideWaitingPage();
        uiController.removeCommand(deviceUid, -1, nJobType);
    }

    /**
     * Called for a successful job type. Type 200 only refreshes a visible meter page. Each other
     * case updates the page it concerns when that page is visible, most cases hide the waiting
     * page, and the command is removed at the end.
     */
    public void onSetupSucceeded(int nJobType) {
        if (nJobType == 200) {
            if (pageFlipper.getCurrentView().getClass() == MeterPage.class || pageFlipper.getCurrentView().getClass() == MeterInfoPage.class) {
                ((BasePage) pageFlipper.getCurrentView()).refreshView();
            }
            hideWaitingPage();
            uiController.removeCommand(deviceUid, -1, nJobType);
            return;
        }

        switch (nJobType) {
            case 1: // power on/off
                if (pageFlipper.getCurrentView().getClass() == MeterPage.class) {
                    MeterPage frame = (MeterPage) pageFlipper.getCurrentView();
                    frame.setSwitchDone();

                    scheduleUpdate(500);
                }
                hideWaitingPage();
                break;
            case 2: { // device name changed: store it
                List<DeviceInfo> lD = DatabaseManager.getInstance(getActivity().getApplicationContext()).getDevices();
                for (int i = 0; i < lD.size(); i++) {
                    if (lD.get(i).duid.equals(deviceUid)) {
                        // The new name is already held in DeviceState.deviceLabel; every row with
                        // this duid takes it, and the whole list is written back.
                        lD.get(i).name = DeviceState.getInstance().deviceLabel;
                    }
                }
                DatabaseManager.getInstance(getActivity().getApplicationContext()).replaceAllDevices(lD);
                if (pageFlipper.getCurrentView().getClass() == PlugSettingsPage.class) {
                    ((PlugSettingsPage) pageFlipper.getCurrentView()).refreshView();
                }
                hideWaitingPage();
                break;
            }
            case 3: { // password changed: store it and reconnect
                List<DeviceInfo> lDevice = DatabaseManager.getInstance(getActivity().getApplicationContext()).getDevices();
                for (int i = 0; i < lDevice.size(); i++) {
                    if (lDevice.get(i).duid.equals(deviceUid)) {
                        lDevice.get(i).password = DeviceState.getInstance().devicePassword;
                    }
                }
                DatabaseManager.getInstance(getActivity().getApplicationContext()).replaceAllDevices(lDevice);

                if (pageFlipper.getCurrentView().getClass() == PlugSettingsPage.class) {
                    ((PlugSettingsPage) pageFlipper.getCurrentView()).refreshView();
                }

                // The new password is stored, then the link is dropped. If the disconnect is
                // reported as job 2, handler code 4 sees this flag, shows no error, and reconnects
                // after 5 s with the password now in DeviceState.
                reconnectRequested = true;
                disconnectDevice();
                hideWaitingPage();
                break;
            }
            case 4:
            case 5:
                // A DST or type 5 change is followed by a fresh advanced info read, and this case
                // leaves the waiting page shown.
                uiController.requestAdvanceInfo();
                break;
            case 6:
                if (pageFlipper.getCurrentView().getClass() == DateTimePage.class) {
                    ((DateTimePage) pageFlipper.getCurrentView()).refreshNightlight();
                }
                hideWaitingPage();
                break;
            case 7:
                if (pageFlipper.getCurrentView().getClass() == PushNotifyPage.class) {
                    postShowPrevious();
                }
                hideWaitingPage();
                break;
            case 8:
                if (pageFlipper.getCurrentView().getClass() == EmailNotifyPage.class) {
                    EmailNotifyPage mailPage = (EmailNotifyPage) pageFlipper.getCurrentView();
                    if (mailPage.isSaveMailDialogShown()) {
                        mailPage.setShowSaveMailDialog(false);
                        mailPage.applySavedSettings();
                        mailPage.refreshView();
                    } else {
                        postShowPrevious();
                    }
                }
                hideWaitingPage();
                break;
            case 9:
                if (pageFlipper.getCurrentView().getClass() == OverControlPage.class) {
                    postShowPrevious();
                } else if (pageFlipper.getCurrentView().getClass() == UsageControlPage.class) {
                    // With more than three pages the usage page pops one level, with exactly three
                    // the stack returns to the first page, and with fewer nothing moves.
                    if (pageFlipper.getChildCount() > 3) {
                        postShowPrevious();
                    } else if (pageFlipper.getChildCount() == 3) {
                        handler.post(this::removeExtraViews);
                    }
                }
                hideWaitingPage();
                break;
            case 10:
                if (pageFlipper.getCurrentView().getClass() == ScheduleSettingsDetailPage.class) {
                    postShowPrevious();
                }
                hideWaitingPage();
                break;
            case 11:
            case 12:
                if (pageFlipper.getCurrentView().getClass() == ScheduleSettingPage.class) {
                    ScheduleSettingPage scheduleSetting = (ScheduleSettingPage) pageFlipper.getCurrentView();
                    // Mode 1 is kept, and any other mode, such as refresh mode 3, becomes 0 before
                    // the switches redraw.
                    if (ScheduleSettingPage.getListMode() == 1) {
                        ScheduleSettingPage.setListMode(1);
                        scheduleSetting.refreshSwitchState();
                    } else {
                        ScheduleSettingPage.setListMode(0);
                        scheduleSetting.refreshSwitchState();
                    }
                }
                hideWaitingPage();
                break;
            case 13:
                if (pageFlipper.getCurrentView().getClass() == BudgetPage.class) {
                    ((BudgetPage) pageFlipper.getCurrentView()).refreshView();
                } else if (pageFlipper.getCurrentView().getClass() == MeterHistoryPage.class) {
                    ((MeterHistoryPage) pageFlipper.getCurrentView()).onPriceChanged();
                } else if (pageFlipper.getCurrentView().getClass() == UsageControlPage.class) {
                    ((UsageControlPage) pageFlipper.getCurrentView()).refreshView();
                }
                hideWaitingPage();
                break;
            case 50:
                if (pageFlipper.getCurrentView().getClass() == SchedulePage.class) {
                    ((SchedulePage) pageFlipper.getCurrentView()).refreshBars();
                } else if (pageFlipper.getCurrentView().getClass() == ScheduleListPage.class) {
                    ((ScheduleListPage) pageFlipper.getCurrentView()).loadSchedules();
                } else if (pageFlipper.getCurrentView().getClass() == ScheduleSettingPage.class) {
                    // ends the refresh mode (3) the setting page's refresh started
                    ScheduleSettingPage.setListMode(0);
                    ((ScheduleSettingPage) pageFlipper.getCurrentView()).refreshSwitchState();
                }
                hideWaitingPage();
                break;
            case 51:
                if (pageFlipper.getCurrentView().getClass() == EmailNotifyPage.class) {
                    ((EmailNotifyPage) pageFlipper.getCurrentView()).refreshView();
                }
                hideWaitingPage();
                break;
            case 52:
                if (pageFlipper.getCurrentView().getClass() == PushNotifyPage.class) {
                    ((PushNotifyPage) pageFlipper.getCurrentView()).refreshView();
                }
                hideWaitingPage();
                break;
            case 53:
                if (pageFlipper.getCurrentView().getClass() == BudgetPage.class) {
                    ((BasePage) pageFlipper.getCurrentView()).refreshView();
                }
                hideWaitingPage();
                break;
            case 54:
                if (pageFlipper.getCurrentView().getClass() == TimeZonePage.class) {
                    // Goes back only while the waiting page shows the m_waitting text, which
                    // setWaitingMessage sets for codes 0 and 2; a code 1 wait with no text leaves
                    // the page in place.
                    if (waitingPage.getVisibility() == View.VISIBLE && waitingPage.messageText.getText().equals(getResources().getString(R.string.m_waitting))) {
                        postShowPrevious();
                    }
                } else if (pageFlipper.getCurrentView().getClass() == AdvancedPage.class ||
                        pageFlipper.getCurrentView().getClass() == DateTimePage.class) {
                    ((BasePage) pageFlipper.getCurrentView()).refreshView();
                }
                hideWaitingPage();
                break;
            case 55:
                // The history page reloads, and unlike most cases the waiting page is not hidden
                // here.
                if (pageFlipper.getCurrentView().getClass() == MeterHistoryPage.class) {
                    ((MeterHistoryPage) pageFlipper.getCurrentView()).resetAndReload();
                }
                break;
            case 56:
                if (pageFlipper.getCurrentView().getClass() == MeterHistoryPage.class) {
                    ((MeterHistoryPage) pageFlipper.getCurrentView()).refreshForm();
                }
                hideWaitingPage();
                break;
            case 57:
                if (pageFlipper.getCurrentView().getClass() == AdvancedPage.class) {
                    ((AdvancedPage) pageFlipper.getCurrentView()).showUpdateDialog(true);
                }
                hideWaitingPage();
                break;
            case 100: { // device removed: drop it from the database
                List<DeviceInfo> listD = DatabaseManager.getInstance(getActivity().getApplicationContext()).getDevices();
                for (int i = 0; i < listD.size(); i++) {
                    if (listD.get(i).duid.equals(deviceUid)) {
                        DatabaseManager.getInstance(getActivity().getApplicationContext()).deleteDevice(listD.get(i));
                    }
                }
                unsubscribeEvents();
                hideWaitingPage();
                ViewHelper.sendBackResult(getActivity().getApplicationContext(), Activity.RESULT_OK);
                break;
            }
            case 101: {
                // testMailResult carries the test mail outcome: 1 means sent; -6, -4, -3, -2 and -1
                // each select the error text shown below. Other values show nothing.
                int channelIndex = DeviceState.getInstance().testMailResult;
                if (channelIndex == -6) {
                    DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.time_out, getFragmentManager());
                } else if (channelIndex == 1) {
                    if (pageFlipper.getCurrentView().getClass().equals(EmailNotifyPage.class)) {
                        EmailNotifyPage mailPage = (EmailNotifyPage) pageFlipper.getCurrentView();
                        mailPage.sendTestMail();
                    }
                } else if (channelIndex == -4) {
                    DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.failed_to_conn_or_wrong_data, getFragmentManager());
                } else if (channelIndex == -3) {
                    DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.incorrect_account, getFragmentManager());
                } else if (channelIndex == -2) {
                    DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.failed_connect_mail_server, getFragmentManager());
                } else if (channelIndex == -1) {
                    DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.failed_parse_domain_name, getFragmentManager());
                }
                hideWaitingPage();
                break;
            }
            case 102:
                if (pageFlipper.getCurrentView().getClass() == AdvancedPage.class) {
                    ((AdvancedPage) pageFlipper.getCurrentView()).checkFirmwareUpdate();
                }
                break;
            case 103:
                DeviceState.getInstance().nextToggle = -1;
                postShowPrevious();
                hideWaitingPage();
                break;
            default:
                break;
        }
        // Reached by every type except 200, which returned earlier after its own removal.
        uiController.removeCommand(deviceUid, -1, nJobType);
    }

    /**
     * Handles a job 11 reply. Success hands a copy of the data to the command thread as packet
     * type 2, and -21 is ignored. Any other failure schedules a reconnect after 5 s and sends
     * handler code 3.
     */
    private void handleJobResult(int nJobType, byte[] pData, int nLen, int nRet) {

        // Return -25 on job 101 counts as done. testMailResult 1 is the value the job 101 success
        // branch treats as a sent test mail.
        if (nJobType == 101 && nRet == -25) {
            DeviceState.getInstance().testMailResult = 1;
            // Code 2 makes the handler mark job 101 with state 1 without going through the command
            // thread.
            Message msg = handler.obtainMessage(2, Integer.valueOf(nJobType));
            handler.sendMessage(msg);
            return;
        }

        if (nRet == 0) {
            Log2.log("MainFragment", "error", "JOB - " + ViewHelper.getJobName(nJobType) + " SUCCESS");

            // The data is cloned so that the packet does not share the callback's array.
            MessagePacket msgData = new MessagePacket().setType(nJobType).setData(pData.clone()).setLength(nLen);

            if (commandThread != null) {
                commandThread.sendPacket(2, msgData);
            }
        } else {
            // -21: keep waiting, no retry
            if (nRet != -21) {
                Log2.log("MainFragment", "error", "JOB - " + ViewHelper.getJobName(nJobType) + " FAILED");

                Message msg = handler.obtainMessage(3, Integer.valueOf(nJobType));
                scheduleConnect(5000);
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Handles the login reply (job 10). Success clears loginPending so that later connect replies
     * do not log in again, subscribes to push events unless 9010 has already succeeded, and
     * forwards the reply as packet type 1. Failure reconnects after 5 s.
     */
    private void handleLoginResult(byte[] pData, int nLen, int nRet) {
        if (nRet == 0) {
            Log2.log("MainFragment", "info", "LOGIN SUCCESS");

            loginPending = false;

            MessagePacket msgData = new MessagePacket().setData(pData.clone()).setLength(nLen);

            if (!deviceEventsPending){
                subscribeEvents();
                Log2.log("MainFragment", "info", "DEVICE EVENTS SET READ");
            }

            if (commandThread != null) {
                commandThread.sendPacket(1, msgData);
            }
        } else {
            Log2.log("MainFragment", "info", "LOGIN FAIL, RECONNECT AGAIN.");
            scheduleConnect(5000);
        }
    }

    /**
     * Entry point for every main event from LifeManager; events for another uid are dropped. Job 1
     * is the connect result, 10 the login result, 2 a disconnect, and 11 a command reply whose
     * channel carries the job type plus deviceUidNum. Other job numbers are only logged.
     */
    public void onLifeResponse(String deviceToken, int nJobType, int nChannel, byte[] pData, int nLen, int nRet) {
        // checks devices
        if (!deviceToken.equals(deviceUid)) {
            Log2.log("MainFragment", "error", "Not our device");
            return;
        }

        String msg = "Job : " + nJobType + ", Returns : " + nRet + ", Encryption : " + (deviceToken.length() >= 64);

        if (nJobType == 11) {
            msg = msg + ", Custom ID : " + (nChannel - deviceUidNum);
        }

        Log2.log("MainFragment", "error", msg);

        if (nJobType == 1) {
            // -21 is let through like success, so a pending login is still sent.
            if (nRet != 0 && nRet != -21) {
                Log2.log("MainFragment", "info", "CONNECTION FAIL, RECONNECT AGAIN.");
                scheduleConnect(5000);
                return;
            }

            // check if we need relogin
            if (loginPending) {
                // The reply body is read as JSON device info, and an empty body clears the device
                // in DeviceState.
                if (nLen > 0) {
                    DeviceInfo2 deviceInfo = JsonUtils.fromJson(new String(pData, 0, nLen), DeviceInfo2.class);
                    DeviceState.getInstance().setDevice(deviceInfo);
                } else {
                    DeviceState.getInstance().setDevice(null);
                }

                sendLogin();
            }
        } else if (nJobType == 10) {
            handleLoginResult(pData, nLen, nRet);
        } else if (nJobType == 2) {
            Log2.log("MainFragment", "info", "DISCONNECTED, TRY TO RECONNECT.");
            // Code 4 shows a failure dialog if the user was waiting, then reconnects.
            Message connectMsg = handler.obtainMessage(4);
            handler.sendMessage(connectMsg);
        } else if (nJobType == 11) {
            // For example, channel 306 minus 293 gives job 13.
            handleJobResult(nChannel - deviceUidNum, pData, nLen, nRet);
        }
    }

    public void cancelConnectTask() {
        if (connectTask != null) {
            CustomThreadManager.getInstance().cancel(connectTask);
            Log2.log("MainFragment", "error", "DEVICE REMOVE CONNECT RUNNABLE");
        }
    }

    public void cancelUpdateTask() {
        if (updateTask != null) {
            CustomThreadManager.getInstance().cancel(updateTask);
            Log2.log("MainFragment", "error", "DEVICE REMOVE UPDATE RUNNABLE");
        }
    }

    /**
     * Every connect goes through here. Login becomes pending, any queued update or connect is
     * cancelled, and a new connect runs after delay ms: 0 on resume and 5000 after each failure.
     */
    public void scheduleConnect(int delay){
        this.reconnectRequested = false;
        this.loginPending = true;

        cancelUpdateTask();
        cancelConnectTask();

        connectTask = CustomThreadManager.getInstance().submit(new ConnectRunnable(MainFragment.this, delay));
    }

    /**
     * The login also asks for the power config, and the retry count is reset so that a new login
     * again allows two subscribe retries.
     */
    public void sendLogin() {
        this.loginRetryCount = 0;

        Log2.log("MainFragment", "info", "TRY TO LOGIN");

        // START DEVICE LOGIN REQUEST: asks for the power state the command thread reads from the
        // login reply
        String params = uiController.buildGetCommand(jobChain.getPowerConfig());
        uiController.login(deviceUid, DeviceState.getInstance().deviceUsername, DeviceState.getInstance().devicePassword, params);
    }

    /**
     * Codes 0 and 2 show the same waiting text, 1 shows the page with no text, and other codes
     * change nothing.
     */
    public void setWaitingMessage(int waitingMsg){
        if (waitingPage != null){
            switch (waitingMsg){
                case 0:
                    waitingPage.showMessage(getResources().getString(R.string.m_waitting));
                    break;
                case 1:
                    waitingPage.showMessage(null);
                    break;
                case 2:
                    waitingPage.showMessage(getResources().getString(R.string.m_waitting));
                    break;
            }
        }
    }

    /**
     * Cancels any pending update so that only the latest one runs, and leaves any connect task in
     * place.
     */
    public void scheduleUpdate(int delay){
        cancelUpdateTask();
        updateTask = CustomThreadManager.getInstance().submit(new UpdateRunnable(MainFragment.this, delay));
    }
}
