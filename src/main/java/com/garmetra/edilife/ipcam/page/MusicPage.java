/*
 * Runs the music settings page for a device: a repeat mode that a tap cycles through three states,
 * a count-down picked from a slash-separated option list, and the device's music list handed to
 * MusicListController. Values live in the shared static appState: loadSettings copies them from
 * musicConfig when it exists, otherwise from deviceState, and setupViews builds the spinners from
 * those copies, so loadSettings must run first. setTitle sends a "get" command with id 27, and
 * onDataReceived parses the reply into appState.musicConfig and posts refreshPage, which reloads
 * and rebuilds the views. onSave sends musicConfig with id 28, and that reply either shows an
 * error or broadcasts "action.back".
 */
package com.garmetra.edilife.ipcam.page;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.garmetra.edilife.R;
import com.garmetra.sdk.LifeManager;

import java.util.List;

import app.ui.adapter.MusicListController;
import app.ui.adapter.TextListAdapter;
import app.model2.CmdResponse;
import app.model2.MusicEventConfig;
import app.model.AppLog;
import app.model.SelectionItem;
import app.device.model.JsonUtils;

public class MusicPage extends MyFrameLayout {

    /**
     * One cached page. After the first getInstance call the arguments are ignored until
     * clearInstance drops it, and the next call then builds a page with the new frame and manager.
     */
    private static MusicPage instance;
    private Context context;
    private Resources resources;
    private MainFrame frame;
    private LifeManager manager;
    private String logTag = "MusicPage";
    private Boolean debug = false;

    private String countDownSetting;
    /**
     * Index 0, 1 or 2 into both the repeat texts and the repeat images in setupViews; position 1
     * is single repeat, which disables the count-down.
     */
    private int repeatMode;
    /**
     * Kept in the same units as the option strings; setupViews shows whichever option is nearest
     * to it.
     */
    private int countDown;
    private String[] countDownOptions;
    private List<SelectionItem> musicList = null;

    /**
     * Options used when the device sends an empty option string.
     */
    private int[] countDownDefaults = {0, 5, 15, 30, 60, 90};

    public static MusicPage getInstance(MainFrame frame, LifeManager manager) {
        if (instance == null) instance = new MusicPage(frame, manager);
        return instance;
    }

    public static void clearInstance() {
        instance = null;
    }

    /**
     * Builds the whole page at once, and loadSettings reads appState.deviceState.events, so
     * deviceState must be set before a page is constructed.
     */
    public MusicPage(MainFrame mainView, LifeManager m) {
        super(mainView.getContext());
        frame = mainView;
        manager = m;
        context = mainView.getContext();
        resources = context.getResources();


        initLayout();
    }

    private void initLayout() {
        // Attaching to this page makes the layout's views children of the page, so the later
        // findViewById calls find them.
        LayoutInflater.from(getContext()).inflate(R.layout.ic_music_page, this, true);
        loadSettings();
        setupViews();
    }

    private void refreshPage() {
        updatePage();
    }

    private void onRepeatClick(Spinner repeatSpinner, ImageView under, int[] imageRes, TextListAdapter textAdapter, View v) {
        // Cycles 0 → 1 → 2 → 0; from 2 the increment gives 3, which the next line turns into 0.
        repeatMode++;

        // cycle through all, single and random repeat
        if (repeatMode == 3) repeatMode = 0;
        // Writes straight into musicConfig so submitSettings sends the new mode; this relies on
        // musicConfig having been loaded.
        appState.musicConfig.events.musicMode = repeatMode;

        if (debug)
            Log.e(logTag, "repeat mode  = " + appState.musicConfig.events.musicMode);

        // Changing the selection makes the repeat spinner's item listener run, which enables or
        // disables the count-down for the new mode.
        repeatSpinner.setSelection(repeatMode);
        under.setImageResource(imageRes[repeatMode]);
        textAdapter.notifyDataSetChanged();
    }

    /**
     * Ignores taps while single repeat is selected; otherwise it opens the count-down dropdown as
     * if the spinner itself were tapped.
     */
    private static void onCountDownClick(Spinner repeatSpinner,
                                         Spinner countDownSpinner, View v) {
        // no count down in single repeat mode
        if (repeatSpinner.getSelectedItemPosition() == 1) return;
        countDownSpinner.performClick();
    }

    /**
     * Runs at construction and on every updatePage, each time creating new adapters, listeners and
     * a new MusicListController that replace the previous ones.
     */
    public void setupViews() {
        ImageView under = findViewById(R.id.img_loop);
        String[] textStr = {resources.getString(R.string.ic_music_all_repeat),
                resources.getString(R.string.ic_music_single_repeat),
                resources.getString(R.string.ic_music_random_repeat)};
        // Same order as textStr, so repeatMode picks the matching text and icon.
        int[] imageRes = {R.drawable.ic_recycle_orange, R.drawable.ic_recycle_gray, R.drawable.ic_random_orange};

        Spinner repeatSpinner = findViewById(R.id.spin_loop);
        TextListAdapter textAdapter = new TextListAdapter(getContext(), textStr, true);
        repeatSpinner.setAdapter(textAdapter);
        // The spinner cannot be opened directly; the mode changes only through the layout_loopType
        // tap handler.
        repeatSpinner.setClickable(false);
        repeatSpinner.setSelection(repeatMode);
        under.setImageResource(imageRes[repeatMode]);
        textAdapter.notifyDataSetChanged();

        // For example, "0/10/30" gives ["0","10","30"]. An empty setting splits to one empty
        // string, which the check below replaces with countDownDefaults.
        String[] result = countDownSetting.split("/");
        countDownOptions = result;
        if (countDownOptions == null || countDownOptions.length < 1 || countDownOptions[0].isEmpty()) {
            countDownOptions = new String[countDownDefaults.length];
            for (int j=0; j<countDownDefaults.length; j++)
                countDownOptions[j] = "" + countDownDefaults[j];
        }
        // select the option closest to the current count down
        int offset = 1000;
        // Example with the defaults and countDown 20: the differences are 20, 15, 5, 10, 40, 70,
        // so option 2 ("15") wins. The strict comparison keeps the earlier option on a tie, so 10
        // picks "5" over "15". Each option must parse as an integer.
        int selection = 0;
        for (int i = 0; i < countDownOptions.length; i++) {
            if (offset > Math.abs(countDown - Integer.parseInt(countDownOptions[i]))) {
                offset = Math.abs(countDown - Integer.parseInt(countDownOptions[i]));
                selection = i;
            }
        }

        Spinner countDownSpinner = findViewById(R.id.spin_countDown);
        TextListAdapter textAdapter1 = new TextListAdapter(context, countDownOptions, false);
        countDownSpinner.setAdapter(textAdapter1);
        countDownSpinner.setSelection(selection);
        textAdapter1.notifyDataSetChanged();


        findViewById(R.id.layout_loopType).setOnClickListener(v ->
                onRepeatClick(repeatSpinner, under, imageRes, textAdapter, v)
        );

        repeatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Also runs when the selection is first applied. Single repeat forces count-down
                // option 0 and disables its controls; any other mode enables them again.
                repeatMode = position;

                if (position == 1) {
                    countDownSpinner.setSelection(0);
                    countDownSpinner.setClickable(false);
                    findViewById(R.id.layout_countDown).setClickable(false);
                    textAdapter1.highlighted = false;
                    textAdapter1.notifyDataSetChanged();
                } else {
                    countDownSpinner.setClickable(true);
                    findViewById(R.id.layout_countDown).setClickable(true);
                    textAdapter1.highlighted = true;
                    textAdapter1.notifyDataSetChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        findViewById(R.id.layout_countDown).setOnClickListener(v ->
                onCountDownClick(repeatSpinner, countDownSpinner, v)
        );

        countDownSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Before the "get" reply fills musicConfig, only the local field changes, so
                // nothing is sent for it.
                countDown = Integer.parseInt(countDownOptions[position]);
                if (appState.musicConfig == null) return;
                appState.musicConfig.events.musicCountdown = countDown;
                if (debug)
                    Log.e(logTag, "count down  = " + appState.musicConfig.events.musicCountdown);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Same source order as loadSettings: the fetched config first, then the device state.
        if (appState.musicConfig != null) musicList = appState.musicConfig.events.musicList;
        else musicList = appState.deviceState.events.musicList;
        LinearLayout col1 = findViewById(R.id.music_list1), col2 = findViewById(R.id.music_list2);
        // Created only for its effect on the two columns; no reference is kept.
        new MusicListController(this, col1, col2, musicList);

    }

    /**
     * Count-down options always come from deviceState. Mode and count-down come from musicConfig
     * once it exists.
     */
    public void loadSettings() {
        countDownSetting = appState.deviceState.events.musicCountdownOpt;
        if (appState.musicConfig != null) {
            repeatMode = appState.musicConfig.events.musicMode;
            countDown = appState.musicConfig.events.musicCountdown;
        } else {
            repeatMode = appState.deviceState.events.musicMode;
            countDown = appState.deviceState.events.musicCountdown;
        }
    }

    public boolean submitSettings() {
        // Returns false without sending anything when state, manager or list is missing.
        if (appState == null || manager == null || appState.deviceState == null || musicList == null) {
            return false;
        }

        //send CGI
        showWaitingByType(1);
        // Sends the current musicConfig under id 28; the outcome comes back through
        // onDataReceived, and this method returns false either way.
        sendCustomCommand("set", appState.musicConfig, 28);

        return false;
    }

    @Override
    public void onDataReceived(int deviceId, int tId, byte[] data, int size) {
        // Decodes only the first size bytes, using the platform default charset.
        final String msg = new String(data, 0, size);

        // Id 27 answers the "get" sent by setTitle; id 28 answers the "set" sent by
        // submitSettings.
        if (tId == 27) {
            if (debug) Log.e(logTag, "DO GET MUSIC DATA SUCCESS");

            // If parsing yields null, the return below leaves the waiting message up and the page
            // unrefreshed.
            appState.musicConfig = JsonUtils.parseCommand(msg, MusicEventConfig.class);
            if (debug) {
                Log.e(logTag, "GET MUSIC PAGE DATA SUCCESS strJSON = \n" + msg);
            }

            //hide message
            if (appState.musicConfig == null) return;
            hidePageWaiting();

            //show data
            post(this::refreshPage);
        } else if (tId == 28) {
            if (debug) {
                Log.e(logTag, "SET MUSIC PAGE DATA SUCCESS");
                Log.e(logTag, "back data = " + msg);
            }

            //hide message
            hidePageWaiting();
            //handle result
            CmdResponse cmdResponse = JsonUtils.parseCommand(msg, CmdResponse.class);
            // An unparsable reply ends here with the waiting message already hidden and no error
            // shown.
            if (cmdResponse == null) return;
            if (debug) Log.e(logTag, "Result Code = " + cmdResponse.cmdResult);
            // A cmdResult of 1 means success and closes the page; any other value shows the
            // failure text.
            if (cmdResponse.cmdResult != 1) showError(getResources().getString(R.string.str_setting_fail));
            else setAction(getContext(), "action.back");
        }
    }

    @Override
    public void onPageLeave() {
        frame.leftButton.setEnabled(false);
        setAction(getContext(), "action.back");
        // Index 5 is the value getPageIndex gives for "AdvancePage".
        AppLog.currentPageIndex = 5;
    }

    @Override
    public void loadData() {
        // Resends whatever command was last recorded by sendCustomCommand, which can come from any
        // page because those fields are static.
        sendCustomCgi();
    }

    @Override
    public void setBtnStyle(int pos) {
        // The right button always shows the done icon, enabled; the index argument is not used.
        styleButton(frame.rightButton, R.drawable.m_done, View.VISIBLE, true);
    }

    @Override
    public void setTitle() {
        frame.titleText.setText(R.string.ic_music);
        // Type 2 shows the loading-config message.
        showWaitingByType(2);
        // Opening the page fetches the music settings (id 27); the reply rebuilds the page.
        sendCustomCommand("get", appState.musicConfig, 27);
    }

    @Override
    public void onSave() {
        submitSettings();
    }

    @Override
    public void updatePage() {
        if (debug) Log.e(logTag, "update music page");
        // Gives 15 for this class.
        AppLog.currentPageIndex = getPageIndex(getClass().getSimpleName());
        loadSettings();
        setupViews();
    }
}
