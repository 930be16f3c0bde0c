package com.garmetra.edilife.smartplug.page;

import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.ui.adapter.SoundListAdapter;
import app.cgi.ViewHelper;
import app.mainframe.MainFragment;
import app.state.DeviceState;
import app.device.store.DeviceInfo;

import com.garmetra.edilife.R;
import com.garmetra.edilife.common.db.DatabaseManager;

import java.util.List;

/**
 * Lets the user pick one of seven push sounds and plays a preview. On save, the choice is stored
 * in DeviceState.pushSound and in this device's database record.
 */
public class PushSoundPage extends BasePage {
    private int selectedSound, remoteFlag;
    private MainFragment host;
    private SoundListAdapter adapter;
    private ListView listView;
    private MediaPlayer player;

    public PushSoundPage(MainFragment host) {
        super(host.getActivity().getApplicationContext());
        this.host = host;
        init();
    }

    int getSelectedSound() {
        return selectedSound;
    }

    MediaPlayer getPlayer() {
        return player;
    }

    void setPlayer(MediaPlayer player) {
        this.player = player;
    }

    private void init() {
        loadCurrentSound();
        initView();
    }

    @Override
    public void setTitle() {
        ViewHelper.fadeOutAndSetResource(host.titleText, R.string.ic_str_push_sound_select);
    }

    @Override
    public void setBtnStyle(int flag) {
        ViewHelper.updateButtonState(host.leftButton, R.drawable.m_back, 0, 2);
        ViewHelper.updateButtonState(host.rightButton, R.drawable.sp_save,0,2);
        ViewHelper.updateButtonState(host.editButton, host.editButton.getImageResource(), View.GONE ,flag);
    }

    @Override
    public void refreshView() {

    }

    @Override
    public void onEditButtonClick() {
    }

    @Override
    public void onLeftButtonClick() {
        ViewHelper.sendBroadcastAction(getContext(), "com.garmetra.airbox.smartplug.mainframe.action.previous");
    }

    @Override
    public void onRightButtonClick() {

        // A pushRegister value of 1 means this device registers for push again on save, with the
        // chosen sound and the current DeviceState login, under the id the fragment subscribed it
        // with: a uid shorter than 64 characters falls back to the MAC.
        if(remoteFlag == 1) {
            host.getEpnsClient().sendEventSound(host.getDeviceUid().length() >= 64 ? host.getDeviceUid() : DeviceState.getInstance().deviceMac, DeviceState.getInstance().deviceUsername, DeviceState.getInstance().devicePassword, selectedSound + "", null);
        }

        // Writes the choice into DeviceState and the record as a side effect. If no record matches
        // this device's uid, null comes back and neither is changed.
        DeviceInfo di = findSoundRecord("strPushSound", selectedSound+"");

        if(di != null) {
            DatabaseManager.getInstance(getContext()).updateDevice(di);
        }

        ViewHelper.sendBroadcastAction(getContext(), "com.garmetra.airbox.smartplug.mainframe.action.previous");
    }

    private void initList() {
        String sound0 = host.getResources().getString(R.string.ic_str_push_sound0); String sound1 = host.getResources().getString(R.string.ic_str_push_sound1); String sound2 = host.getResources().getString(R.string.ic_str_push_sound2); String sound3 = host.getResources().getString(R.string.ic_str_push_sound3);
        String sound4 = host.getResources().getString(R.string.ic_str_push_sound4); String sound5 = host.getResources().getString(R.string.ic_str_push_sound5); String sound6 = host.getResources().getString(R.string.ic_str_push_sound6);
        // The list position is the sound index, 0 to 6. SoundPlayThread plays nothing for index 0.
        String[] soundNames = new String[] {sound0,sound1,sound2,sound3,sound4,sound5,sound6};

        adapter = new SoundListAdapter(getContext(), soundNames);
        listView.setAdapter(adapter);

        // A stored index outside 0 to 6 leaves no row marked.
        if(selectedSound > -1 && selectedSound < 7) {
            adapter.setSelected(selectedSound);
        }

        listView.setOnItemClickListener((parent, view, position, id) -> onSoundSelected(parent, view, position, id));
    }

    private void onSoundSelected(AdapterView parent, View view, int position, long id) {
        adapter.setSelected(position);
        adapter.notifyDataSetChanged();
        selectedSound = position;
        // Preview playback runs off the UI thread, so MediaPlayer.create does not block the list.
        new SoundPlayThread(this).start();
    }

    public void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.sp_pushsound_page, this, true);
        listView = findViewById(R.id.ic_sound_list);
        initList();
    }

    /* We load the current push sound */
    public void loadCurrentSound() {
        // pushSound holds the stored sound index as text, for example "3", which gives 3. Null
        // means index 0. Empty text keeps the field's default of 0.
        String psound = DeviceState.getInstance().pushSound;

        if(psound != null) {
            if (!psound.isEmpty()) {
                for (int i = 0; i < 7; i++) {
                    if (psound.contains(String.valueOf(i))) {
                        selectedSound = Integer.parseInt(psound);
                        break;
                    }
                }
            }
        } else {
            selectedSound = 0;
        }

        List<DeviceInfo> devices = DatabaseManager.getInstance(getContext()).getDevices();
        // If several records share this uid, the last one's flag wins.
        for(DeviceInfo di : devices) {
            if(di.duid.equals(host.getDeviceUid())){
                remoteFlag = di.pushRegister;
            }
        }
    }

    /**
     * Returns the first record for this device's uid, or null. Only the name "strPushSound" writes
     * value into DeviceState.pushSound and the record's pushSound.
     */
    private DeviceInfo findSoundRecord(String name, String value) {

        DeviceInfo di = null;

        List<DeviceInfo> devices = DatabaseManager.getInstance(getContext()).getDevices();

        for(int i = 0; i < devices.size(); i++) {

            if(devices.get(i).duid.equals(host.getDeviceUid())){

                if(name.equals("strPushSound")) {
                    DeviceState.getInstance().pushSound = value;
                    devices.get(i).pushSound = value;
                }

                di = devices.get(i);
                break;
            }
        }
        return di;
    }
}
