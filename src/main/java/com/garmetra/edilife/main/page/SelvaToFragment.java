/*
 * Runs the smart rule screens and the device exchange that fills and changes them. Each device
 * reply arrives in onLifeCallback as a job code and is routed by requestType. A device list reply
 * (job 90) rebuilds lanDevices from the search result, matched by MAC against the saved devices,
 * and rebuilds otherDevices from the saved devices not found on the LAN. Login replies (job 1)
 * send a "get" or "set" command, and rule replies (job 10) read rules into RuleManager or finish
 * an add, edit or delete. Each device carries a numeric login state that the handlers check and
 * advance, and every LAN device is read before connectOtherDevices runs. Page changes go through
 * the ViewFlipper, whose animation listeners set titles and button styles and trim the pages left
 * behind.
 */
package com.garmetra.edilife.main.page;

import app.rule.data.DeviceConfig;
import app.rule.data.EventRule;
import app.rule.data.EventsConfig;
import app.rule.data.NoopSync;
import app.cgi.DebugLog;
import app.cgi.DialogFactory;
import app.cgi.JsonUtils;
import app.cgi.ViewHelper;
import app.device.model.SearchRequest;
import app.device.model.WifiSearchParser;
import app.device.store.DeviceInfo;
import app.handler.WeakHandler;
import app.rule.page.CameraDeviceModel;
import app.rules.util.RuleUtils;
import app.smartplug.SmartPlugItem;
import config.DeviceRule;
import config.RuleConfig;
import config.SelvaToConfig;
import device.control.DeviceController;
import device.control.LocalDeviceController;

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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmetra.edilife.R;
import com.garmetra.edilife.common.db.DatabaseManager;
import com.garmetra.edilife.main.page.selvato.page.ActionListPage;
import com.garmetra.edilife.main.page.selvato.page.BaseListPage;
import com.garmetra.edilife.main.page.selvato.page.EventListPage;
import com.garmetra.edilife.main.page.selvato.page.SelvaToEditPage;
import com.garmetra.edilife.main.page.selvato.page.SelvaToPage;
import com.garmetra.edilife.smartplug.widget.MyImageButton;

import app.device.rule.SelvaTo;
import app.rule.entry.RuleEntry;
import app.rule.model.Device;
import app.rule.model.RuleValue;

import devices.UnknownDevice;

import bridge.RuleResponseV2;

import other.OtherRuleData;

import rulestore.RuleManager;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Hosts the smart rule screens in a ViewFlipper and drives the device exchange behind them:
 * search, connect, login, then a "get" or "set" rule command per device. Child 0 of the flipper is
 * always the SelvaToPage added in onViewCreated. requestType selects what a reply means: -1
 * idle, 0 first load, 1 device list refresh for the event or action page, 2 add, 3 edit, 4 delete.
 */
public class SelvaToFragment extends Fragment implements View.OnClickListener {

    /**
     * Progress overlay added over the content frame in onViewCreated. It is null before that,
     * which is why setWaitingText and hideWaiting check it.
     */
    public WaitingPage waitingView;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the receiver registered in onResume, then releases and destroys the RuleManager
        // singleton that holds the rules read by this fragment.
        unregisterLocalReceiver();
        RuleManager.getInstance().release();
        RuleManager.destroy();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The flipper's child order is the page stack: the root page is added below, and further
        // pages are appended by addPageSlide and addPageFade.
        flipper = (ViewFlipper)view.findViewById(R.id.m_rule_fragment_flipper);

        leftButton = (MyImageButton)view.findViewById(R.id.m_main_frame_top_btn_left);
        editButton = (MyImageButton)view.findViewById(R.id.m_main_frame_top_btn_edit);
        rightButton = (MyImageButton)view.findViewById(R.id.m_main_frame_top_btn_right);
        titleView = (TextView)view.findViewById(R.id.m_main_frame_top_txt_title);

        infoTitleLayout = (LinearLayout) view.findViewById(R.id.smart_rule_info_title_lay);
        infoTitle = (TextView)view.findViewById(R.id.smart_rule_info_title);
        ((FrameLayout) view.findViewById(R.id.m_smart_rule_lay_content)).addView(
                waitingView = new WaitingPage(getActivity().getApplicationContext()));
        // Starts hidden. setRequestType with any type other than -1 shows it through
        // setWaitingText.
        waitingView.setVisibility(View.GONE);

        infoTitleLayout.setVisibility(View.GONE);

        leftButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        SelvaToPage selvaToPage = new SelvaToPage(this);
        // Style 2 is the style applyListInStyle gives a page that comes into view;
        // applyListOutStyle uses 1 for the page returned to.
        selvaToPage.setBtnStyle(2);
        selvaToPage.setTitle();
        flipper.addView(selvaToPage);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.m_selvato_fragment, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the root rule list reloads on resume, so a deeper page keeps its state. requestType
        // is set to 0 before the request so that onRuleListReceived reads the job 90 reply as a
        // first load.
        if (isCurrentPage(SelvaToPage.class)) {
            setRequestType(0);
            LocalDeviceController.getInstance().requestDeviceList();
        }
        // Animations are reloaded on each resume, so the listeners must be attached right after,
        // to these new objects. The flipper exists by then because onViewCreated runs before
        // onResume.
        loadAnimations();
        setAnimationListeners();

        registerLocalReceiver();
    }

    private void setAnimationListeners() {
        // In-animation of addPageSlide: the new page's title is set when it starts, and its
        // buttons and list are set once it has slid in.
        inFromLeftAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                setListTitle();
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                applyListInStyle();
            }
        });

        // Out-animation of slidePreviousPage and showPageAt. When it starts, the flipper already
        // shows the earlier page, so the pages after it are dropped and its title is reset; its
        // buttons and list are refreshed at the end.
        outToLeftAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                clearPagesAndTitle();
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                applyListOutStyle();
            }
        });

        // Out-animation of addPageFade. The new page is already current while the old one fades,
        // so the title and style set here belong to the new page.
        fadeOutNextAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                setListTitle();
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                applyListInStyle();
            }
        });

        // Out-animation of fadePreviousPage; it trims and restyles the page returned to, as
        // outToLeftAnim does for slides.
        fadeOutPrevAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                clearPagesAndTitle();
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                applyListOutStyle();
            }
        });
    }

    /**
     * Every flipper child is cast to BaseListPage here and in the style helpers, so only
     * BaseListPage views may be added to the flipper.
     */
    private void clearPagesAndTitle() {
        removeExtraPages();
        ((BaseListPage)flipper.getCurrentView()).setTitle();
    }

    private void applyListOutStyle() {
        ((BaseListPage)flipper.getCurrentView()).setBtnStyle(1);
        ((BaseListPage)flipper.getCurrentView()).refreshList();
    }

    /*
     * Remove extra pages after current page.
     */
    private void removeExtraPages() {
        // Index of the shown child; it stays 0 if no child matches.
        int current = 0;
        for(int i=0;i<flipper.getChildCount();i++) {
            if(flipper.getChildAt(i) == flipper.getCurrentView()) {
                current = i;
            }
        }

        // Removes children from the end down to the shown page. With four children and the second
        // one shown (current 1), index 3 and then index 2 are removed, and the loop stops when the
        // last index equals 1.
        int extra = flipper.getChildCount() - 1;
        while(extra > current) {
            flipper.removeViewAt(extra);
            extra = flipper.getChildCount() - 1;
            System.gc();
        }
    }

    private void setListTitle() {
        ((BaseListPage)flipper.getCurrentView()).setTitle();
    }

    private void applyListInStyle() {
        ((BaseListPage)flipper.getCurrentView()).setBtnStyle(2);
        ((BaseListPage)flipper.getCurrentView()).refreshList();
    }

    /**
     * The page being left is not removed here; that happens when outToLeftAnim starts.
     */
    private void slidePreviousPage() {
        flipper.setInAnimation(inFromRightAnim);
        flipper.setOutAnimation(outToLeftAnim);
        flipper.showPrevious();
    }

    /**
     * showNext displays the child after the current one. The appended page is therefore shown only
     * when the current page was the last child, and removeExtraPages keeps that so by trimming
     * later children on each backward move.
     */
    private void addPageSlide(View view) {
        flipper.addView(view);
        flipper.setInAnimation(inFromLeftAnim);
        flipper.setOutAnimation(outToRightAnim);
        flipper.showNext();
    }

    private void fadePreviousPage() {
        flipper.setInAnimation(fadeInPrevAnim);
        flipper.setOutAnimation(fadeOutPrevAnim);
        flipper.showPrevious();
    }

    /**
     * Stacks pages in the same way as addPageSlide, but with the fade pair, whose out-animation
     * listener sets the new page's title and style.
     */
    private void addPageFade(View view) {
        flipper.addView(view);
        flipper.setInAnimation(fadeInNextAnim);
        flipper.setOutAnimation(fadeOutNextAnim);
        flipper.showNext();
    }

    /**
     * In this fragment it is used only through post. handleMessage adds nothing to the base
     * handler, which is given the fragment instance.
     */
    private static class RuleHandler extends WeakHandler<SelvaToFragment> {
        public RuleHandler(SelvaToFragment instance) {
            super(instance);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

    private void loadAnimations() {
        // m_in_from_left is the in-animation for forward slides and m_out_to_left the
        // out-animation for backward slides, which matches the listeners set in
        // setAnimationListeners.
        inFromLeftAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.m_in_from_left);
        inFromRightAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.m_in_from_right);
        outToLeftAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.m_out_to_left);
        outToRightAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.m_out_to_right);

        fadeInNextAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.m_fade_in);
        fadeOutNextAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.m_fade_out);

        // Loaded again from the same resources as the forward fade pair, so the backward fade has
        // its own Animation objects and can carry its own listener.
        fadeInPrevAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.m_fade_in);
        fadeOutPrevAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.m_fade_out);
    }

    /**
     * With 0, showListPage returns to child 0; any other value returns to child 1.
     */
    protected int pageMode = 0;
    /**
     * Stays -1 until onResume or a page sets it. While it is -1, onRuleListReceived ignores list
     * replies and the other reply handlers take their default branch.
     */
    protected int requestType = -1;

    public ViewFlipper flipper;
    private Animation inFromLeftAnim;
    private Animation inFromRightAnim;
    private Animation outToLeftAnim;
    private Animation outToRightAnim;

    private Animation fadeInNextAnim;
    private Animation fadeOutNextAnim;

    private Animation fadeInPrevAnim;
    private Animation fadeOutPrevAnim;

    public MyImageButton leftButton;
    public MyImageButton editButton;
    public MyImageButton rightButton;
    public TextView titleView;

    public LinearLayout infoTitleLayout;
    public TextView infoTitle;

    /**
     * Holds one DeviceConfig for each successfully parsed rule reply, named by duid in
     * addRuleFromResponse. updateRuleEntry writes edited thresholds into it, and it is cleared at
     * each first load.
     */
    private List<DeviceConfig> ruleList = new ArrayList<DeviceConfig>();
    /**
     * Devices found by the network search and matched by MAC to a saved device; filled by
     * handleDeviceListResponse.
     */
    private final List<Device> lanDevices = new ArrayList<Device>();
    /**
     * Saved devices whose MAC is not among lanDevices. loadDevicesFromDatabase fills it, and the
     * devices are connected by credentials after the LAN devices are done.
     */
    private final List<Device> otherDevices = new ArrayList<Device>();

    private BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // do nothing
            String action = intent.getAction();
        }
    };

    /**
     * Set by sendAllRules. It is true when the added rule matched one already on the device, so
     * finishEditing does not add a second copy to RuleManager.
     */
    private boolean keepExisting = false;

    /**
     * Every page change requested through the post methods runs when this handler processes it,
     * not during the call.
     */
    private final RuleHandler handler = new RuleHandler(this);

    /**
     * Answers a successful login during loading. It sends a "get" command built from the model's
     * RuleConfig and moves the device from state 0 to 3, the state onLanRuleReceived expects. A
     * device that is not at state 0 is skipped, so a repeated login reply does not send a second
     * get.
     */
    private void loginLanDevice(String duid) {
        Device device = RuleUtils.findByName(lanDevices, duid);
        if(device == null) {
            DebugLog.logError("SelvaToFragment", "Can't login this " + duid + " from LAN type (not found device)", true);
            return;
        }
        if(device.getLoginState().getState() != 0) {
            DebugLog.logError("SelvaToFragment", "Can't login this " + duid + " from LAN type (not at CONNECTING_STATUS)", true);
            return;
        }
        // A device is eligible only with the special-cased model name or at least one event. Any
        // other device is set to -1, so the wait loop in onLanRuleReceived, which waits on states
        // 0 and 3, does not wait for it.
        if (!device.getModelName().equals("IC-5170SC") &&
                (device.getEvents() == null || device.getEvents().isEmpty())) {
            DebugLog.logError("SelvaToFragment", "Can't login this " + duid + " from LAN type (not a event owner)", true);
            device.getLoginState().setState(-1);
            return;
        }
        DebugLog.logError("SelvaToFragment", "Login this " + duid + " from LAN type", true);
        RuleConfig ruleConfig = RuleUtils.createDeviceHandler(device.getModelName());
        String cmd = JsonUtils.buildCommandJson("GARMETRA", device.getName(), device.getMac(), "get", ruleConfig);
        LocalDeviceController.getInstance().login(duid, device.getUsername(), device.getPassword(), cmd);
        device.getLoginState().setState(3);
    }

    /**
     * Counterpart of loginLanDevice for otherDevices. It first sends a "get" with a new
     * OtherRuleData and sets state 1; onOtherRuleReceived then checks that reply's status before
     * it requests the real rules.
     */
    private void loginOtherDevice(String duid) {
        Device device = RuleUtils.findByName(otherDevices, duid);
        if(device == null) {
            DebugLog.logError("SelvaToFragment", "Can't login this " + duid + " from others type (not found device)", true);
            return;
        }
        if(device.getLoginState().getState() != 0) {
            DebugLog.logError("SelvaToFragment", "Can't login this " + duid + " from others type (not at CONNECTING_STATUS)", true);
            return;
        }
        if (!device.getModelName().equals("IC-5170SC") &&
                (device.getEvents() == null || device.getEvents().isEmpty())) {
            DebugLog.logError("SelvaToFragment", "Can't login this " + duid + " from others type (not a event owner)", true);
            device.getLoginState().setState(-1);
            return;
        }
        OtherRuleData ruleConfig = new OtherRuleData();
        String cmd = JsonUtils.buildCommandJson("GARMETRA", device.getName(), device.getMac(), "get", ruleConfig);
        LocalDeviceController.getInstance().login(duid, device.getUsername(), device.getPassword(), cmd);
        device.getLoginState().setState(1);
    }

    /**
     * Called for rule replies whose status is neither 0 nor one of the connect failures. Only
     * devices in lanDevices at states 1, 2 or 3 are retried. The command is resent with its stored
     * data while getCount() is below 3: counts 0, 1 and 2 resend, and count 3 gives up.
     */
    private void retryLanLogin(String duid, DeviceController.Command cmd) {
        Device device = RuleUtils.findByName(lanDevices, duid);
        if(device == null) {
            DebugLog.logError("SelvaToFragment", "Can't retry login this " + duid + " from LAN type (not found device)", true);
            return;
        }
        int loginState = device.getLoginState().getState();
        if(loginState != 3 && loginState != 1 && loginState != 2) {
            DebugLog.logError("SelvaToFragment", "Can't retry login this " + duid + " from LAN type (not at LOGGING_IN_STATUS)", true);
            return;
        }
        if(cmd.getCount() < 3) {
            LocalDeviceController.getInstance().login(duid, device.getUsername(), device.getPassword(), cmd.getData());
        } else {
            LocalDeviceController.getInstance().removeCommand(duid, cmd.getType(), cmd.getPort());
            hideWaiting();
            // The failure dialog is shown only for add, edit and delete. A failed read during
            // loading only hides the waiting view.
            if(requestType > 1) {
                // getActivity is null once the fragment is detached, and the dialog needs the
                // fragment manager.
                if(getActivity() != null)
                    DialogFactory.createBuilder(new Bundle())
                            .setTitleRes(R.string.dialog_setup_failed_title)
                            .setMessage(R.string.m_setup_failed)
                            .show(null, getFragmentManager(), "onlyMessage");
            }
        }
    }

    /**
     * Handles statuses -20, -24 and -25 and failed logins. A device outside the LAN list just has
     * its pending command dropped while rules load; during an add, edit or delete (request types
     * 2 to 4) its failure is shown at once.
     */
    private void handleConnectFailure(String duid, DeviceController.Command cmd) {
        Device device = RuleUtils.findByName(lanDevices, duid);
        if(device == null && requestType < 2) {
            LocalDeviceController.getInstance().removeCommand(duid, cmd.getType(), 0);
        } else {
            // A LAN device gets a new IP connection, and states 1 and 3 fall back to 0 so that
            // loginLanDevice accepts the next login result. For example, a device at state 3 whose
            // command has count 1 and fails with -20 reconnects and returns to state 0.
            if(device != null && cmd.getCount() < 3) {
                LocalDeviceController.getInstance().connectByIp(duid, device.getMac(), device.getIp(), device.getPort());
                if(device.getLoginState().getState() == 1 || device.getLoginState().getState() == 3) {
                    device.getLoginState().setState(0);
                }
            } else {
                LocalDeviceController.getInstance().removeCommand(duid, cmd.getType(), cmd.getPort());
                hideWaiting();
                if(getActivity() != null)
                    DialogFactory.createBuilder(new Bundle())
                            .setTitleRes(R.string.dialog_setup_failed_title)
                            .setMessage(R.string.m_unable_connect)
                            .show(null, getFragmentManager(), "onlyMessage");
            }
        }
    }

    /**
     * Called when the "set" command of an add (request type 2) succeeds.
     */
    private void finishEditing() {
        SelvaTo rule = RuleManager.getInstance().getEditRule();
        if (rule != null) {
            // The add's device search made new device objects: the device's other rules take the
            // new one, which holds the thresholds just sent.
            for (SelvaTo r : RuleManager.getInstance().getRules()) {
                if (r.getDevice().getName().equals(rule.getDevice().getName())) r.setDevice(rule.getDevice());
            }
            updateRuleState(rule.getEventType(), rule.getDevice());
            // When the new rule matched an existing one, sendAllRules only updated that rule's
            // threshold, so no rule is added here.
            if(!keepExisting) {
                RuleManager.getInstance().addRule(rule);
            }
        }
        RuleManager.getInstance().clearEdit();
        // Reset before showListPage, so that later replies are not handled as part of this add.
        setRequestType(-1);
        // back to main page
        showListPage();
    }

    /**
     * Called when the "set" command of an edit (request type 3) succeeds; the edited copy replaces
     * the rule at the saved edit index. From the root list the waiting view is only hidden; from a
     * deeper page the list page is shown.
     */
    private void finishRuleEdit() {
        SelvaTo rule = RuleManager.getInstance().getEditRule();
        int index = RuleManager.getInstance().getEditIndex();
        if (rule != null) {
            updateRuleState(rule.getEventType(), rule.getDevice());
            RuleManager.getInstance().replaceRule(index, rule);
        }
        RuleManager.getInstance().clearEdit();
        setRequestType(-1);
        if(isCurrentPage(SelvaToPage.class)) {
            hideWaiting();
        } else {
            showListPage();
        }
    }

    /**
     * Called when the "set" command of a delete (request type 4) succeeds, after sendOtherRules
     * has sent the device its rules without the one being deleted.
     */
    private void deleteRule() {
        int index = RuleManager.getInstance().getEditIndex();
        // An index of -1 means no rule was chosen, and the list is left as it is.
        if(index >= 0) {
            RuleManager.getInstance().getRules().remove(index);
        }
        RuleManager.getInstance().clearEdit();
        setRequestType(-1);
        // The edit page keeps its own selection, so it is told to drop the deleted row only when
        // it is the page on screen.
        if(isCurrentPage(SelvaToEditPage.class)) {
            ((SelvaToEditPage)flipper.getCurrentView()).deleteSelectedRule();
        }
        hideWaiting();
    }

    // Only rule values of event types 4 and 204 are tracked by the rule manager
    private void updateRuleState(int actionCode, Device device) {
        // 204 is 0xcc, the other event type that updateRuleEntry handles besides 4.
        if (actionCode == 4 || actionCode == 204) {
            RuleManager.getInstance().updateRuleValues(device);
        }
    }

    public void clearLanDevices() {
        synchronized(lanDevices) {
            lanDevices.clear();
        }
    }

    public void clearOtherDevices() {
        synchronized(otherDevices) {
            otherDevices.clear();
        }
    }

    public int getRequestType() {
        return requestType;
    }

    public int getPageMode() {
        return pageMode;
    }

    /**
     * Returns the field itself, so callers see and change the live list.
     */
    public List<Device> getLanDevices() {
        return lanDevices;
    }

    public int getWaitingVisibility() {
        return waitingView.getVisibility();
    }

    /**
     * Any active request shows the waiting view with the default text. Setting -1 does not hide
     * it; hideWaiting does that.
     */
    public void setRequestType(int type) {
        if (type != -1) {
            setWaitingText(0);
        }
        requestType = type;
    }

    public void setPageMode(int mode) {
        pageMode = mode;
    }

    /**
     * These wrappers let pages ask for a transition; the flipper changes when the handler runs the
     * posted task.
     */
    public void postSlidePreviousPage() {
        handler.post(this::slidePreviousPage);
    }

    public void postFadePreviousPage() {
        handler.post(this::fadePreviousPage);
    }

    public void postAddPageSlide(final View view) {
        handler.post(() -> addPageSlide(view));
    }

    public void postAddPageFade(final View view) {
        handler.post(() -> addPageFade(view));
    }

    /**
     * Starts the load: each eligible LAN device gets an IP connection and state 0, the state
     * loginLanDevice requires. Returns false when no device is eligible, for example when the list
     * is empty or no device has events.
     */
    public boolean connectLanDevices() {
        int deviceCount = lanDevices.size();
        DebugLog.logInfo("SelvaToFragment", "support devices : " + deviceCount + ", do connect device form LAN type", true);
        boolean b = false;
        for (int i = 0; i < deviceCount; i++) {
            Device device = lanDevices.get(i);
            if(device.getModelName().equals("IC-5170SC") ||
                    (device.getEvents() != null && !device.getEvents().isEmpty())) {
                LocalDeviceController.getInstance()
                        .connectByIp(device.getName(), device.getMac(),
                                device.getIp(), device.getPort());
                device.getLoginState().setState(0);
                b = true;
            }
        }
        return b;
    }

    /**
     * Same eligibility rule as connectLanDevices, but connects by credentials through connect.
     * Called once no LAN device is at state 0 or 3.
     */
    public void connectOtherDevices() {
        int deviceCount = otherDevices.size();
        DebugLog.logInfo("SelvaToFragment", "support devices : " + deviceCount + ", do connect device form other type", true);
        for (int i = 0; i < deviceCount; i++) {
            Device device = otherDevices.get(i);
            if(device.getModelName().equals("IC-5170SC") ||
                    (device.getEvents() != null && !device.getEvents().isEmpty())) {
                LocalDeviceController.getInstance()
                        .connect(device.getName(), device.getMac(),
                                device.getUsername(), device.getPassword());
                // State 0 lets loginOtherDevice accept this device's login result.
                device.getLoginState().setState(0);
            }
        }
    }

    /**
     * Codes 0 and 2 show the default waiting text, 1 shows the view without text, and any other
     * code does nothing.
     */
    public void setWaitingText(int action) {
        if(waitingView != null) {
            switch (action) {
                case 0:
                    waitingView.show(getResources().getString(R.string.m_waitting));
                    break;
                case 1:
                    waitingView.show(null);
                    break;
                case 2:
                    waitingView.show(getResources().getString(R.string.m_waitting));
            }
        }
    }

    /**
     * Hides the waiting view at once, but the flipper moves later, when the handler runs the
     * posted task.
     */
    public void showListPage() {
        hideWaiting();

        final int index;
        // Index 1 requires a second page to be in the flipper already.
        if (pageMode == 0)
            index = 0;
        else
            index = 1;

        handler.post(() -> showPageAt(index));
    }

    /**
     * Jumping straight to an index uses the backward animations, so the listener on outToLeftAnim
     * trims every page after the target.
     */
    private void showPageAt(int index) {
        flipper.setInAnimation(inFromRightAnim);
        flipper.setOutAnimation(outToLeftAnim);
        flipper.setDisplayedChild(index);
    }

    /**
     * hide the waitting page.
     **/
    public void hideWaiting() {
        if (waitingView != null) {
            waitingView.hideProgress();
        }
    }

    /**
     * Compares the exact class, so a subclass of the given page type does not count.
     */
    private boolean isCurrentPage(Class<? extends BaseListPage> clazz) {
        return clazz == flipper.getCurrentView().getClass();
    }

    /**
     * Refreshes the root list even when another page is on top of it.
     */
    public void refreshFirstPage() {
        ((SelvaToPage)flipper.getChildAt(0)).refreshList();
    }

    private void refreshRulePage() {
        ((SelvaToPage)flipper.getCurrentView()).refreshList();
    }

    /**
     * Runs once no LAN device is still waiting: the root list shows the LAN rules, and then the
     * saved devices that are not on the LAN are connected.
     */
    private void refreshAndConnect() {
        ((SelvaToPage)flipper.getCurrentView()).refreshList();
        connectOtherDevices();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.m_main_frame_top_btn_left:
                onLeftClick();
                break;
            case R.id.m_main_frame_top_btn_edit:
                onEditClick();
                break;
            case R.id.m_main_frame_top_btn_right:
                onRightClick();
                break;
        }
    }

    /**
     * Opens the edit page over the root list, but not while a request is showing the waiting view.
     */
    public void onEditClick() {
        if (isCurrentPage(SelvaToPage.class)) {
            if(waitingView.getVisibility() == View.VISIBLE)
                return;
            postAddPageFade(new SelvaToEditPage(this));
        }
    }

    public void onLeftClick() {
        // Does nothing while the back button is hidden or disabled. Going back also drops all
        // pending device commands, so late replies find no command and onLoginResult and
        // onRuleResult ignore them.
        if(leftButton.isEnabled() && leftButton.isShown()) {
            ((BaseListPage) flipper.getCurrentView()).goBack();
            LocalDeviceController.getInstance().clearCommands();
        }
    }

    public void onRightClick() {
        ((BaseListPage) flipper.getCurrentView()).onHidden();
    }

    /**
     * Entry point for device replies. Job 90 carries the device list, job 1 a login result and job
     * 10 the reply to a rule command; payload and len are read only for jobs 90 and 10.
     */
    public void onLifeCallback(String duid, int job, byte[] payload, int len, int status) {
        DebugLog.logError("SelvaToFragment", "onLifeCallback - DUID : " + duid + ", JOB : " + job + ", RETURN : " + status, true);
        if(job == 90) {
            onRuleListReceived(payload, len);
        } else if (job == 1) {
            onLoginResult(duid, job, status);
        } else if (job == 10) {
            onRuleResult(duid, job, status, payload, len);
        } else if (job == 11) {
            onEmptyEvent();
        } else if (job == 2) {
            onDeviceStatus(duid);
        }
    }

    private void onDeviceStatus(String duid) {
        Device device = RuleUtils.findByName(lanDevices, duid);
        if(device != null) {
            device.getEvents().size();
        }
    }

    private void onEmptyEvent() {
    }

    private void onRuleResult(String duid, int job, int status, byte[] payload, int len) {
        // A reply counts only while a job-10 command for the duid is still pending, and that
        // command is removed before the request type decides what the reply means.
        DeviceController.Command command = LocalDeviceController.getInstance().findCommand(duid, job, 0);
        if(command == null)
            return;
        if(status == 0) {
            LocalDeviceController.getInstance().removeCommand(duid, job, 0);
            // Request types 2, 3 and 4 finish an add, an edit or a delete. Any other type treats
            // the payload as rules and passes it to all three readers; the LAN reader and the
            // other-device reader return early when the device or its state does not fit.
            switch (requestType) {
                case 2:
                    finishEditing();
                    break;
                case 3:
                    finishRuleEdit();
                    break;
                case 4:
                    deleteRule();
                    break;
                default:
                    addRuleFromResponse(duid, payload, len);
                    onLanRuleReceived(duid, payload, len);
                    onOtherRuleReceived(duid, payload, len);
                    break;
            }
        } else if(status == -20) {
            handleConnectFailure(duid, command);
        } else if(status == -25) {
            handleConnectFailure(duid, command);
        } else if(status == -24) {
            handleConnectFailure(duid, command);
        } else {
            retryLanLogin(duid, command);
        }
    }

    private void onLoginResult(String duid, int job, int status) {
        DeviceController.Command command = LocalDeviceController.getInstance().findCommand(duid, job, 0);
        if(command == null)
            return;
        // Status 0 and status -21 both count as a successful login. For an add, edit or delete,
        // the login is followed by a "set" command, sent through login again, whose job-10 reply
        // finishes the operation in onRuleResult.
        if(status == 0 || status == -21) {
            LocalDeviceController.getInstance().removeCommand(duid, job, 0);
            switch (requestType) {
                case 2:
                    sendAllRules(duid);
                    break;
                case 3:
                    sendRuleSetting(duid);
                    break;
                case 4:
                    sendOtherRules(duid);
                    break;
                default:
                    // Both methods run; the one whose list does not contain this duid logs and
                    // returns.
                    loginLanDevice(duid);
                    loginOtherDevice(duid);
                    break;
            }
        } else {
            handleConnectFailure(duid, command);
        }
    }

    /**
     * Rebuilds the edited device's whole rule set for an edit. Every rule of this duid is sent,
     * with the edited copy in place of the rule at the edit index. For example, rules A (dev1), B
     * (dev2) and C (dev1) with edit index 2 and duid dev1 send A and the edited C. An edit rule
     * must be set.
     */
    private void sendRuleSetting(String duid) {
        List<SelvaTo> rules = RuleManager.getInstance().getRules();
        final int ruleCount = rules.size();
        int ruleIndex = RuleManager.getInstance().getEditIndex();
        SelvaTo editRule = RuleManager.getInstance().getEditRule();
        // The rule container depends on the edited rule's model and event type.
        DeviceRule deviceRule = RuleUtils.createRuleCondition(editRule.getDevice().getModelName(), editRule.getEventType());
        for (int i = 0; i < ruleCount; i++) {
            if (rules.get(i).getDevice().getName().equals(duid)) {
                if (i == ruleIndex) {
                    deviceRule.getSelvaTo().getRules().add(new EventRule(ViewHelper.booleanToInt(editRule.isEnabled()),editRule.getSmartbridgeUid(),editRule.getEventType(),editRule.getActionTarget().getMac(),editRule.getActionType(),editRule.getEventCondition()));
                    // Only the edited rule passes its current value for its smartbridge uid to the
                    // container.
                    deviceRule.onResult(editRule.getDevice().getRuleValue(editRule.getSmartbridgeUid()));
                } else {
                    SelvaTo rule = rules.get(i);
                    deviceRule.getSelvaTo().getRules().add(new EventRule(ViewHelper.booleanToInt(
                            rule.isEnabled()),rule.getSmartbridgeUid()
                            ,rule.getEventType()
                            ,rule.getActionTarget().getMac()
                            ,rule.getActionType()
                            ,rule.getEventCondition()));
                }
            }
        }
        Device dev = editRule.getDevice();
        String cmd = JsonUtils.buildCommandJson("GARMETRA",dev.getName(),dev.getMac(),
                "set", deviceRule);
        LocalDeviceController.getInstance()
                .login(duid, dev.getUsername(), dev.getPassword(), cmd);
    }

    /**
     * Builds the rule set for an add: the device's existing rules, plus the new rule unless
     * updateRuleEntry finds an identical one, in which case only the cached threshold is updated.
     * The result of that check is kept in keepExisting for finishEditing.
     */
    private void sendAllRules(String duid) {
        List<SelvaTo> rules = RuleManager.getInstance().getRules();
        final int ruleCount = rules.size();
        SelvaTo editRule = RuleManager.getInstance().getEditRule();
        DeviceRule deviceRule = RuleUtils.createRuleCondition(editRule.getDevice().getModelName(), editRule.getEventType());
        for (int i = 0; i < ruleCount; i++) {
            if (rules.get(i).getDevice().getName().equals(duid)) {
                SelvaTo rule = rules.get(i);
                deviceRule.getSelvaTo().getRules().add(new EventRule(ViewHelper.booleanToInt(
                                rule.isEnabled()),rule.getSmartbridgeUid()
                        ,rule.getEventType()
                        ,rule.getActionTarget().getMac()
                        ,rule.getActionType()
                        ,rule.getEventCondition()));
            }
        }
        keepExisting = updateRuleEntry(duid, deviceRule, editRule);
        if(!keepExisting) {
            deviceRule.getSelvaTo().getRules().add(new EventRule(ViewHelper.booleanToInt(
                            editRule.isEnabled()),editRule.getSmartbridgeUid()
                    ,editRule.getEventType()
                    ,editRule.getActionTarget().getMac()
                    ,editRule.getActionType()
                    ,editRule.getEventCondition()));
        }
        deviceRule.onResult(editRule.getDevice().getRuleValue(editRule.getSmartbridgeUid()));
        Device device = editRule.getDevice();
        String cmd = JsonUtils.buildCommandJson("GARMETRA", device.getName(), device.getMac(),
                "set", deviceRule);
        LocalDeviceController.getInstance()
                .login(duid, device.getUsername(), device.getPassword(), cmd);
    }

    // Sends all rules of the device except the one being edited
    private void sendOtherRules(String duid) {
        List<SelvaTo> rules = RuleManager.getInstance().getRules();
        final int ruleCount = rules.size();
        int ruleIndex = RuleManager.getInstance().getEditIndex();
        // A NoopSync container is used here, while the other senders build one from the model name
        // and event type.
        DeviceRule deviceRule = new NoopSync();
        for (int i = 0; i < ruleCount; i++) {
            // An edit index of -1 excludes nothing, so then every rule of the device is sent.
            if (rules.get(i).getDevice().getName().equals(duid) && i != ruleIndex) {
                SelvaTo rule = rules.get(i);
                deviceRule.getSelvaTo().getRules().add(new EventRule(ViewHelper.booleanToInt(
                                rule.isEnabled()),rule.getSmartbridgeUid()
                        ,rule.getEventType()
                        ,rule.getActionTarget().getMac()
                        ,rule.getActionType()
                        ,rule.getEventCondition()));
            }
        }
        // An edit rule must be set; its device supplies the name, MAC and credentials.
        Device device = RuleManager.getInstance().getEditRule().getDevice();
        String cmd = JsonUtils.buildCommandJson("GARMETRA", device.getName(), device.getMac(),
                "set", deviceRule);
        LocalDeviceController.getInstance()
                .login(duid, device.getUsername(), device.getPassword(), cmd);
    }

    /**
     * Searches the device rules for one with the same event type, action type, action target and
     * condition as the edited rule. If found, its threshold is written into the cached config for
     * this duid and true is returned. Conditions: 0x01 writes the lower value, 0x02 the upper.
     * Event types: 0x04 uses the temperature pair, 0xcc (204) the moisture pair.
     */
    private boolean updateRuleEntry(String duid, DeviceRule deviceRule, SelvaTo editRule) {
        List<EventRule> eRule = deviceRule.getSelvaTo().getRules();
        List<SelvaTo> sRule = RuleManager.getInstance().getRules();
        final int ruleCount = eRule.size();
        final int actionCode = editRule.getEventType();

        for(int i=0;i<ruleCount;i++) {
            // Matches on event type, action type, action MAC and condition. The smartbridge uid is
            // checked only for the special-cased model.
            if(eRule.get(i).eventType == editRule.getEventType()
                    && eRule.get(i).actionType == editRule.getActionType()
                    && eRule.get(i).actionMac.equals(editRule.getActionTarget().getMac())
                    && eRule.get(i).eventCondition == editRule.getEventCondition()) {
                // Same Rule
                for(int j=0;j<ruleList.size();j++) {
                    // ruleList entries carry the duid given in addRuleFromResponse and are
                    // compared ignoring case.
                    if(ruleList.get(j).name.equalsIgnoreCase(duid)) {
                        RuleValue value = editRule.getDevice().getRuleValue(editRule.getSmartbridgeUid());
                        // For the special-cased model, the threshold goes into the smartbridge
                        // entry with the edit rule's uid. If no entry has that uid, the search
                        // goes on with the next ruleList entry and then the next rule.
                        if (editRule.getDevice().getModelName().equalsIgnoreCase("IC-5170SC")
                                && eRule.get(i).smartbridgeUid == editRule.getSmartbridgeUid()) {
                            final int count = ruleList.get(j).getSmartbridge().getEntries().size();
                            for (int k = 0; k < count; k++) {
                                if (ruleList.get(j).getSmartbridge().getEntries()
                                        .get(k).getId() == editRule.getSmartbridgeUid()) {
                                    // For example, event type 0x04 with condition 0x01 copies the
                                    // value's temperature minimum into the entry's minimum, while
                                    // condition 0x03 writes nothing but still returns true.
                                    if (actionCode == 0x04) {
                                        int lower = value.getTemperature().getMin();
                                        int upper = value.getTemperature().getMax();
                                        if (editRule.getEventCondition() == 0x01) {
                                            ruleList.get(j).getSmartbridge().getEntries().get(k).setTemperatureMin(lower);
                                        } else if (editRule.getEventCondition() == 0x02) {
                                            ruleList.get(j).getSmartbridge().getEntries().get(k).setTemperatureMax(upper);
                                        }
                                    } else if (actionCode == 0xcc) {
                                        int lower = value.getMoisture().getMin();
                                        int upper = value.getMoisture().getMax();
                                        if (editRule.getEventCondition() == 0x01) {
                                            ruleList.get(j).getSmartbridge().getEntries().get(k).setMoistureMin(lower);
                                        } else if (editRule.getEventCondition() == 0x02) {
                                            ruleList.get(j).getSmartbridge().getEntries().get(k).setMoistureMax(upper);
                                        }
                                    }
                                    return true;
                                }
                            }
                        } else if (!editRule.getDevice().getModelName().equalsIgnoreCase("IC-5170SC")) {
                            // Other models write into the config's events only when the model name
                            // contains "7113"; any other such model returns true without writing.
                            if (editRule.getDevice().getModelName().contains("7113")) {
                                if (actionCode == 0x04) {
                                    int lower = value.getTemperature().getMin();
                                    int upper = value.getTemperature().getMax();
                                    if (editRule.getEventCondition() == 0x01) {
                                        ruleList.get(j).getEvents().setTemperatureMin(lower);
                                    } else if (editRule.getEventCondition() == 0x02) {
                                        ruleList.get(j).getEvents().setTemperatureMax(upper);
                                    }
                                } else if (actionCode == 0xcc) {
                                    int left = value.getMoisture().getMin();
                                    int right = value.getMoisture().getMax();
                                    if (editRule.getEventCondition() == 0x01) {
                                        ruleList.get(j).getEvents().setMoistureMin(left);
                                    } else if (editRule.getEventCondition() == 0x02) {
                                        ruleList.get(j).getEvents().setMoistureMax(right);
                                    }
                                }
                            }
                            return true;
                        }
                    }
                }
            }
        }
        // No identical rule was found, so sendAllRules appends the new one.
        return false;
    }

    /**
     * Type 0 rebuilds both device lists and lets the root page's getData continue the load. Type 1
     * rebuilds only lanDevices and lets the event or action page reload. Any other type ignores
     * the list.
     */
    private void onRuleListReceived(byte[] payload, int len) {
        switch (requestType) {
            case 0:
                ruleList.clear();
                handleDeviceListResponse(payload, len);
                // Must follow the search parse, because it skips saved devices that are already in
                // lanDevices.
                loadDevicesFromDatabase();
                if(isCurrentPage(SelvaToPage.class)) {
                    ((SelvaToPage)flipper.getCurrentView()).getData();
                }
                break;
            case 1:
                handleDeviceListResponse(payload, len);
                if(isCurrentPage(EventListPage.class)) {
                    ((EventListPage)flipper.getCurrentView()).getData();
                }
                if(isCurrentPage(ActionListPage.class)) {
                    // The action page's request ends here, since no rule command follows it.
                    setRequestType(-1);
                    ((ActionListPage)flipper.getCurrentView()).loadActionsIfNeeded();
                }
                break;
        }
    }

    /**
     * Parses the search text and keeps results whose searchSelvaTo is 0x01 and whose MAC matches a
     * saved device. It builds a camera or plug model from the saved duid and credentials; "IC" is
     * tested first, and models containing neither "IC" nor "SP" are dropped.
     */
    private void handleDeviceListResponse(byte[] payload, int len) {
        WifiSearchParser parser = new WifiSearchParser();
        List<SearchRequest> results = parser.parseSearchResults(new String(payload, 0, len));
        // The saved devices are read before lanDevices is cleared. A null or empty search result
        // leaves lanDevices empty.
        List<DeviceInfo> deviceEntries = DatabaseManager.getInstance(getActivity().getApplicationContext()).getDevices();
        final int count = deviceEntries.size();
        clearLanDevices();
        if(results != null && results.size() > 0) {
            for(ListIterator<SearchRequest> iterator = results.listIterator(); iterator.hasNext();) {
                SearchRequest search = iterator.next();
                DebugLog.logError("SelvaToFragment", "Name : " + search.searchName + ", supported : " + search.searchSelvaTo, true);
                if(search.searchSelvaTo != 0x01) {
                    continue;
                }
                for(int i=0;i<count;i++) {
                    DeviceInfo deviceInfo = deviceEntries.get(i);
                    // Each saved entry with the same MAC adds its own device, so duplicate saved
                    // MACs add duplicate devices.
                    if(search.searchMac.equalsIgnoreCase(deviceInfo.mac)) {
                        Device device = null;
                        if(search.searchModel.contains("IC")) {
                            device = new CameraDeviceModel(getActivity().getApplicationContext(),
                                    search, deviceInfo.duid, deviceInfo.username, deviceInfo.password);
                        } else if(search.searchModel.contains("SP")) {
                            device = new SmartPlugItem(getActivity().getApplicationContext(), search,
                                    deviceInfo.duid, deviceInfo.username, deviceInfo.password);
                        }
                        if(device != null) {
                            addLanDevice(device);
                        }
                    }
                }
            }
        }
    }

    public void addLanDevice(Device device) {
        synchronized(lanDevices) {
            lanDevices.add(device);
        }
    }

    public void addOtherDevice(Device device) {
        synchronized (otherDevices) {
            otherDevices.add(device);
        }
    }

    /**
     * Builds otherDevices from the saved devices whose MAC is not in lanDevices, using the saved
     * record where a search result would be used.
     */
    private void loadDevicesFromDatabase() {
        List<DeviceInfo> deviceEntries = DatabaseManager.getInstance(getActivity().getApplicationContext()).getDevices();
        final int count = deviceEntries.size();
        clearOtherDevices();
        int lancount = lanDevices.size();
        for(int i=0;i<count;i++) {
            boolean isFound = false;
            DeviceInfo deviceInfo = deviceEntries.get(i);
            for(int j=0;j<lancount;j++) {
                // Once a MAC matches, the isFound operand keeps isFound true for the rest of the
                // scan, so a later LAN device that does not match cannot clear it. With no LAN
                // devices, every saved camera or plug is added.
                if(lanDevices.get(j).getMac().equalsIgnoreCase(deviceInfo.mac) || isFound) {
                    isFound = true;
                } else {
                    isFound = false;
                }
            }
            if(!isFound) {
                Device device = null;
                if(deviceInfo.modelName.contains("IC")) {
                    device = new CameraDeviceModel(getActivity().getApplicationContext(),
                            deviceInfo, deviceInfo.duid, deviceInfo.username, deviceInfo.password);
                } else if(deviceInfo.modelName.contains("SP")) {
                    device = new SmartPlugItem(getActivity().getApplicationContext(), deviceInfo,
                            deviceInfo.duid, deviceInfo.username, deviceInfo.password);
                }
                if(device != null) {
                    addOtherDevice(device);
                }
            }
        }
    }

    /**
     * Reads rules in two steps for devices not on the LAN. At state 1 the reply to the
     * OtherRuleData request is checked: null or status 0 sets the device to -1, status 1 sends the
     * model's "get" and moves it to 3, and any other status leaves it at 1. At state 3 the rule
     * reply is parsed and the device reaches state 4.
     */
    private void onOtherRuleReceived(String duid, byte[] payload, int len) {
        Device device = RuleUtils.findByName(otherDevices, duid);
        if(device == null) {
            DebugLog.logError("SelvaToFragment", "Can't get this " + duid + " rule from others type (not found device)", true);
            return;
        }
        if(device.getLoginState().getState() == 1) {
            OtherRuleData ruleData = JsonUtils.parseCommandPayload(new String(payload, 0, len),
                    OtherRuleData.class);
            if(ruleData == null || ruleData.getStatus() == 0) {
                DebugLog.logError("SelvaToFragment", "Can't get this " + duid + " rule from others type (not support smart rule)", true);
                device.getLoginState().setState(-1);
            } else if(ruleData != null) {
                if(ruleData.getStatus() == 1) {
                    DebugLog.logError("SelvaToFragment", "Login this " + duid + " rule from others type", true);
                    RuleConfig ruleConfig = RuleUtils.createDeviceHandler(device.getModelName());
                    String cmd = JsonUtils.buildCommandJson("GARMETRA",device.getName(), device.getMac(),
                            "get", ruleConfig);
                    LocalDeviceController.getInstance()
                            .login(duid, device.getUsername(), device.getPassword(), cmd);
                    device.getLoginState().setState(3);
                }
            }
        } else if(device.getLoginState().getState() == 3) {
            DebugLog.logError("SelvaToFragment", "Get this " + duid + " from others type", true);
            // State 4 is set before parsing, so a reply that fails to parse still ends the read.
            device.getLoginState().setState(4);
            if(device.getModelName().equals("IC-5170SC")) {
                RuleResponseV2 ruleResponseV2 =
                        JsonUtils.parseCommandPayload(new String(payload, 0, len),
                                RuleResponseV2.class);
                if(ruleResponseV2 != null) {
                    device.setRuleEntries(ruleResponseV2.getBody().getEntries());
                    // Rules are added to RuleManager only during a first load.
                    if(requestType == 0) {
                        addRuleEntries(device, ruleResponseV2);
                    }
                }
            } else {
                EventsConfig eventsConfig =
                        JsonUtils.parseCommandPayload(new String(payload, 0, len), EventsConfig.class);
                if(eventsConfig != null) {
                    device.setEventsConfig(eventsConfig.getEvents());
                    if(requestType == 0) {
                        addRuleEntries(device, eventsConfig);
                    }
                }
            }
            // A refresh is posted after every rule reply here, whereas the LAN path waits for the
            // last LAN device.
            if(isCurrentPage(SelvaToPage.class)) {
                handler.post(this::refreshRulePage);
            }
        } else {
            DebugLog.logError("SelvaToFragment", "Can't get this " + duid + " rule from others type (not at LOGGING_IN_STATUS)", true);
        }
    }

    /**
     * Reads a LAN device's rule reply at state 3 and moves the device to 4 before parsing, so a
     * reply that fails to parse still counts as done in the wait loop below.
     */
    private void onLanRuleReceived(String duid, byte[] payload, int len) {
        Device device = RuleUtils.findByName(lanDevices, duid);
        if(device == null) {
            DebugLog.logError("SelvaToFragment", "Can't get this " + duid + " rule from LAN type (not found device)", true);
            return;
        }
        if(device.getLoginState().getState() != 3) {
            DebugLog.logError("SelvaToFragment", "Can't get this " + duid + " from LAN type (not at LOGGING_IN_STATUS)", true);
            return;
        }
        DebugLog.logError("SelvaToFragment", "Get this " + duid + " from LAN type", true);
        device.getLoginState().setState(4);
        if(device.getModelName().equals("IC-5170SC")) {
            RuleResponseV2 ruleResponseV2 =
                    JsonUtils.parseCommandPayload(new String(payload, 0, len), RuleResponseV2.class);
            if (ruleResponseV2 == null) {
                return;
            }
            // Entries are stored only when the header is 0x01; with any other header the device
            // still stays at state 4.
            if (ruleResponseV2.getHeader()==0x01) {
                device.setSelvaToEntries(ruleResponseV2.getBody().getEntries());
                device.setRuleEntries(ruleResponseV2.getBody().getEntries());
                if(requestType == 0) {
                    addRuleEntries(device, ruleResponseV2);
                }
            }
        } else {
            EventsConfig eventsConfig =
                    JsonUtils.parseCommandPayload(new String(payload, 0, len), EventsConfig.class);
            if (eventsConfig == null) {
                return;
            }
            device.setEventsConfig(eventsConfig.getEvents());
            if(requestType == 0) {
                addRuleEntries(device, eventsConfig);
            }
        }
        int lancount = lanDevices.size();
        // While any LAN device is still at state 0 or 3 the screen is not refreshed. The last LAN
        // reply triggers the refresh and the connect to the other devices.
        for(int i=0;i<lancount;i++) {
            if(lanDevices.get(i).getLoginState().getState() == 0 || lanDevices.get(i).getLoginState().getState() == 3) {
                DebugLog.logError("SelvaToFragment", "device : " + lanDevices.get(i).getName() + " not ready", true);
                return;
            }
        }
        if(isCurrentPage(SelvaToPage.class)) {
            handler.post(this::refreshAndConnect);
        } else if(isCurrentPage(EventListPage.class)) {
            // The event page's load ends here, so the request type returns to idle before the
            // events are shown.
            setRequestType(-1);
            ((EventListPage)flipper.getCurrentView()).loadEventsIfNeeded();
        }
    }

    /**
     * Turns each event rule from a device reply into a SelvaTo owned by that device. Only a
     * RuleResponseV2 supplies entries for description lookup. For any other config the list stays
     * empty and type labels are used.
     */
    private <T extends SelvaToConfig> void addRuleEntries(Device device, T ruleConfig) {
        List<EventRule> eList = ruleConfig.getSelvaTo().getRules();
        List<RuleEntry> rList = new ArrayList<>();
        if(ruleConfig instanceof RuleResponseV2) {
            rList = ((RuleResponseV2)ruleConfig).getBody().getEntries();
        }

        final int ruleCount = eList.size();
        SelvaTo selvaTo;
        Device target;
        String label;
        String valueText;

        for(int i=0;i<ruleCount;i++) {
            // Each rule's action MAC is looked up first among the LAN devices and then among the
            // others; a MAC found in neither gets an UnknownDevice, so the rule is still listed.
            target = RuleUtils.findByDeviceType(lanDevices, eList.get(i).actionMac);
            if(target == null) {
                target = RuleUtils.findByDeviceType(otherDevices, eList.get(i).actionMac);
            }
            if(target == null) {
                target = new UnknownDevice(eList.get(i).actionMac);
            }
            // The default label comes from the event type and condition; it is replaced below when
            // the entries name this event type and smartbridge uid.
            label = RuleUtils.getTypeLabel(getContext(), eList.get(i).eventType, eList.get(i).eventCondition);

            if(!rList.isEmpty()) {
                String name = RuleUtils.findRuleDescription(rList,
                        eList.get(i).eventType, eList.get(i).smartbridgeUid);
                if (name != null) {
                    label = name;
                }
            }

            // The shown value comes from the owning device's value for the rule's smartbridge uid,
            // formatted by formatRuleValue.
            valueText = formatRuleValue(eList.get(i).eventType, eList.get(i).eventCondition, device.getRuleValue(eList.get(i).smartbridgeUid));
            selvaTo = new SelvaTo()
                    .setEventType(eList.get(i).eventType)
                    .setSmartbridgeUid(eList.get(i).smartbridgeUid)
                    .setLabel(label)
                    .setEventCondition(eList.get(i).eventCondition)
                    .setValueText(valueText)
                    .setUnit(getRuleValueIndex(eList.get(i).eventType, device.getRuleValue(eList.get(i).smartbridgeUid)))
                    .setDevice(device)
                    .setActionType(eList.get(i).actionType)
                    .setActionTarget(target)
                    .setEnabled(ViewHelper.isOnValue(eList.get(i).enabled))
                    .setType(device.getSource());

            RuleManager.getInstance().addRule(selvaTo);
        }
    }

    /**
     * Returns -1 unless the event type is 4, which takes the unit of the temperature value.
     */
    private int getRuleValueIndex(int eventType, RuleValue ruleValue) {
        int value = -1;
        // A null value or a missing temperature also gives -1.
        if(eventType == 4 && ruleValue != null && ruleValue.getTemperature() != null) {
            value = ruleValue.getTemperature().getUnit();
        }
        return value;
    }

    /**
     * Builds the threshold text for a rule. For example, event type 4 with condition 5 becomes
     * type 204 with condition 2 and shows the moisture maximum, while event type 4 with condition
     * 1 shows the temperature minimum. Any type other than 4 and 204 after the shift gives an
     * empty string.
     */
    private String formatRuleValue(int eventType, int condition, RuleValue ruleValue) {
        StringBuilder builder;
        // conditions above 3 belong to the event type shifted by 200
        if(condition > 3) {
            eventType += 200;
            condition -= 3;
        }
        switch (eventType) {
            case 4: {
                if(ruleValue != null && ruleValue.getTemperature() != null) {
                    builder = new StringBuilder();
                    builder.append(selectValueString(condition, ruleValue.getTemperature().getMin(), ruleValue.getTemperature().getMax()));
                    return builder.toString();
                }
            }
            case 204: {
                if(ruleValue != null && ruleValue.getMoisture() != null) {
                    builder = new StringBuilder();
                    builder.append(selectValueString(condition, ruleValue.getMoisture().getMin(), ruleValue.getMoisture().getMax()));
                    return builder.toString();
                }
            }
        }
        return "";
    }

    private String selectValueString(int condition, int low, int high) {
        // Condition 1 (at or below) shows the low value. Condition 2 and any other condition show
        // the high value.
        switch (condition) {
            case 1:
                return String.valueOf(low);

            case 2:
            default:
                return String.valueOf(high);
        }
    }

    /**
     * Stores the reply as a DeviceConfig named by duid, which updateRuleEntry later matches
     * ignoring case. A reply that fails to parse is skipped.
     */
    private void addRuleFromResponse(String duid, byte[] payload, int len) {
        DeviceConfig deviceConfig =
                JsonUtils.parseCommandPayload(new String(payload, 0, len), DeviceConfig.class);
        if(deviceConfig == null) {
            return;
        }
        deviceConfig.name = duid;
        ruleList.add(deviceConfig);
    }

    /**
     * Called on every resume; unregisterLocalReceiver runs in onDestroy.
     */
    private void registerLocalReceiver() {
        IntentFilter filter = new IntentFilter();
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                .registerReceiver(localReceiver, filter);
    }

    private void unregisterLocalReceiver() {
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                .unregisterReceiver(localReceiver);
    }

}
