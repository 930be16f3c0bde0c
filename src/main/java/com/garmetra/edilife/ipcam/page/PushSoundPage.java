/*
 * Shows the seven push sounds and marks the stored choice. Tapping a sound plays a preview on a
 * SoundPlayerThread, which reads this page's selectedSound and mediaPlayer fields. onSave writes
 * the choice into the device's database row and into AppState.pushSounds. It then sends the sounds
 * on a background thread through frame.getEpns().sendEventSound and goes back without waiting for
 * the result.
 */
package com.garmetra.edilife.ipcam.page;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garmetra.edilife.R;

import app.device.store.DeviceInfo;

import java.util.List;

import app.ui.adapter.SoundListAdapter;

import app.model.AppLog;
import app.model.AppState;

/**
 * Lets the user pick one of seven push sounds. The choice is stored per device row, and in
 * AppState.pushSounds for push registration.
 */
public class PushSoundPage extends MyFrameLayout {
    private MainFrame frame;
    private String logTag = "PushSoundPage";
    private Context context;
    private ListView soundList;
    private SoundListAdapter soundAdapter;
    /**
     * Package-private so that SoundPlayerThread can stop, release and replace the preview player.
     */
    MediaPlayer mediaPlayer;
    /**
     * Index of the chosen sound, 0 to 6, matching the order of the names in setupSoundList.
     * SoundPlayerThread reads it to pick the clip.
     */
    int selectedSound;

    public PushSoundPage(MainFrame mainFrame) {
        super(mainFrame.getContext());
        this.frame =  mainFrame;
        this.context = mainFrame.getContext();
        init();
    }

    @Override
    public void loadData() {

    }

    @Override
    public void setBtnStyle(int pageId) {
        styleButton(frame.rightButton, R.drawable.m_done, 0, true);
    }

    private void init(){
        // Runs before inflation because bindViews calls setupSoundList, which reads selectedSound
        // to mark the current row.
        loadSelectedSound();
        LayoutInflater.from(context).inflate(R.layout.ic_pushsound_page, this, true);
        bindViews();
    }

    private void setupSoundList(){
        String[] sounds = new String[]{
                getResources().getString(R.string.ic_str_push_sound0),getResources().getString(R.string.ic_str_push_sound1),getResources().getString(R.string.ic_str_push_sound2),getResources().getString(R.string.ic_str_push_sound3),
                getResources().getString(R.string.ic_str_push_sound4),getResources().getString(R.string.ic_str_push_sound5),getResources().getString(R.string.ic_str_push_sound6)};
        soundAdapter = new SoundListAdapter(getContext(), sounds);
        soundList.setAdapter(soundAdapter);
        // A stored index outside 0 to 6 leaves no row marked.
        if(selectedSound > -1 && selectedSound < 7){
            soundAdapter.setSelected(selectedSound);
        }
        soundList.setOnItemClickListener((adapterView, view, i, l) -> onSoundSelected(adapterView, view, i, l));
    }


    private void onSoundSelected(AdapterView adapterView, View view, int i, long l){
        soundAdapter.setSelected(i);
        soundAdapter.notifyDataSetChanged();
        // Set before the thread starts so that the thread plays the row just tapped. Index 0 plays
        // nothing. Each tap starts a new thread.
        selectedSound = i;
        SoundPlayerThread playerThread = new SoundPlayerThread(PushSoundPage.this);
        playerThread.start();
    }

    /**
     * Returns null unless columnName is "strPushSound". For other models the first row with this
     * duid is used. For IC-3210W the row must also have a deviceSubNo equal to the selected
     * channel. The found row's pushSound is changed in place before it is returned, and null is
     * returned when no row matches.
     */
    private DeviceInfo findSoundConfig(String columnName, String strPushSound){
        List list = AppState.databaseManager.getDevices();
        for (int i = 0; i < list.size(); i++) {
            if (((DeviceInfo) list.get(i)).duid.equals(AppState.duid) && columnName.equals("strPushSound")) {
                if (!AppState.modelName.equalsIgnoreCase("IC-3210W")) {
                    ((DeviceInfo) list.get(i)).pushSound = strPushSound;
                    return ((DeviceInfo) list.get(i));
                } else {
                    if (((DeviceInfo) list.get(i)).deviceSubNo == AppState.pairConfig.pair.selectNumber) {
                        ((DeviceInfo) list.get(i)).pushSound = strPushSound;
                        return ((DeviceInfo) list.get(i));
                    }
                }
            }
        }
        return null;
    }

    public void bindViews(){
        soundList = findViewById(R.id.ic_sound_list);
        setupSoundList();
    }

    /**
     * Runs before the layout is inflated. A null pushSounds selects 0, and an empty one leaves
     * the field's default of 0. Other models expect pushSounds to be a single integer, or
     * parseInt throws. IC-3210W keeps a ';'-joined list there, so its value comes from the
     * database row matching this device and channel. If several rows match, the last one wins.
     */
    public void loadSelectedSound(){
        if (appState == null) {
            return;
        }
        if(AppState.pushSounds != null){
            if(AppState.pushSounds.length() > 0){
                if (!AppState.modelName.equalsIgnoreCase("IC-3210W")) {
                    selectedSound = Integer.parseInt(AppState.pushSounds);
                } else {
                    List list = AppState.databaseManager.getDevices();
                    for(int i = 0; i < list.size(); i++){
                        if (((DeviceInfo) list.get(i)).duid.equals(AppState.duid) && ((DeviceInfo) list.get(i)).deviceSubNo == AppState.pairConfig.pair.selectNumber){
                            selectedSound = Integer.parseInt(((DeviceInfo) list.get(i)).pushSound);
                        }
                    }
                }
            }
        }else{
            selectedSound = 0;
        }
    }

    public void saveSound() {
        Log.e(logTag, "update notify sound, mPushSound = " + selectedSound);
        // The index is stored as text, so index 3 becomes "3".
        DeviceInfo updatedInfo = findSoundConfig("strPushSound", selectedSound+"");
        AppState.databaseManager.updateDevice(updatedInfo);
        if (AppState.modelName.equalsIgnoreCase("IC-3210W")) {
            List<DeviceInfo> devicesList = AppState.databaseManager.getDevices();
            // Slots 0 to 3 hold the sounds of channels 1 to 4. Rows with other sub-numbers are
            // skipped.
            String[] pushSound = new String[4];
            for (int i = 0; i < devicesList.size(); i++) {
                if(devicesList.get(i).duid.equals(AppState.duid)){
                    if(devicesList.get(i).deviceSubNo == 1){
                        pushSound[0] = devicesList.get(i).pushSound;
                    }else if(devicesList.get(i).deviceSubNo == 2){
                        pushSound[1] = devicesList.get(i).pushSound;
                    }else if(devicesList.get(i).deviceSubNo == 3){
                        pushSound[2] = devicesList.get(i).pushSound;
                    }else if(devicesList.get(i).deviceSubNo == 4) {
                        pushSound[3] = devicesList.get(i).pushSound;
                    }
                }
            }

            // join the per-channel sounds with ';'
            AppState.pushSounds = "";
            // Empty channels are skipped, so no separator is doubled. For example, channel 1 =
            // "2", channel 2 empty and channel 3 = "5" give "2;5".
            for(int i = 0; i < 4; i++) {
                if (pushSound[i] != null && !pushSound[i].equalsIgnoreCase("")) {
                    if (AppState.pushSounds.length() > 0) {
                        AppState.pushSounds = AppState.pushSounds + ";";
                    }
                    AppState.pushSounds = AppState.pushSounds + pushSound[i];
                }
            }
        } else {
            AppState.pushSounds = selectedSound + "";
        }

        // The push-server call runs off the UI thread. hidePageWaiting and the back action below
        // do not wait for it.
        Thread thread = new Thread() {
            @Override
            public void run() {
                // Below these limits the device name is registered; otherwise the duid is
                // used as the name.
                if (AppState.listenPort < 50000 && AppState.duid.length() < 64) {
                    frame.getEpns().sendEventSound(appState.getDeviceName(), AppState.username, AppState.password, AppState.pushSounds, AppState.alarmTypes);
                } else {
                    frame.getEpns().sendEventSound(AppState.duid, AppState.username, AppState.password, AppState.pushSounds, AppState.alarmTypes);
                }
            }
        };
        thread.start();
        hidePageWaiting();
        setAction(getContext(), "action.back");
    }

    @Override
    public void onDataReceived(int reqType, int status, byte[] chunk, int size) {

    }

    @Override
    public void onPageLeave() {
        frame.leftButton.setEnabled(false);
        setAction(getContext(), "action.back");
        AppLog.currentPage = 3;
    }

    @Override
    public void setTitle() {
        frame.titleText.setText(R.string.ic_str_push_sound_select);
    }

    @Override
    public void onSave() {
        saveSound();
    }

    @Override
    public void updatePage() {
        AppLog.currentPage =  getPageIndex(getClass().getSimpleName());
    }

}
