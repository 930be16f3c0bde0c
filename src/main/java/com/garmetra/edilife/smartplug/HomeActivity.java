/*
 * A full-screen activity that hosts a single MainFragment for a smart plug device and links it to
 * the rest of the app through local broadcasts. Back, landscape and portrait actions reach
 * navReceiver, which is registered while the activity is resumed and removed in onPause. The back
 * action packs the fragment's device uid and the shared DeviceState power switch into a JSON
 * result and finishes. Rotating into landscape broadcasts a one-shot "go" action, the launch
 * locale is kept across configuration changes, and an instance recreated from saved state hands
 * off to MainActivity at once.
 */
package com.garmetra.edilife.smartplug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.cgi.JsonUtils;

import com.garmetra.edilife.MainActivity;
import com.garmetra.edilife.R;

import java.util.Locale;

import app.state.Log2;
import app.state.DeviceState;

import app.mainframe.MainFragment;

import app.device.model.DeviceStatusRequest;

public class HomeActivity extends androidx.appcompat.app.AppCompatActivity {
    private final String TAG = "SP HomeActivity";
    private boolean isPaused = false;
    /**
     * Set when the system recreates the activity from saved state; onResume then launches
     * MainActivity instead of registering the receiver.
     */
    private boolean wasRestored = false;
    /**
     * Lets the landscape "go" broadcast go out once per landscape period; returning to portrait
     * re-arms it.
     */
    private boolean goSent = false;

    /**
     * Static bridge the anonymous receiver uses to set the result before finishing.
     */
    static void passResult(HomeActivity homeActivity, int result) {
        homeActivity.setResultWithData(result);
    }

    private BroadcastReceiver navReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("com.garmetra.edilife.smartplug.homeactivity.callback.action.activity.back")) {
                //go back previous activity
                Log2.log(TAG, "error", "GO PREVIOUS ACTIVITY");
                Bundle bundle = intent.getExtras();
                // With extras present, a missing RESULT reads as 0 through getInt.
                int result = bundle.getInt("RESULT");

                // The result is set before finish so that it reaches the launching activity.
                HomeActivity.passResult(HomeActivity.this, result);
                HomeActivity.this.finish();
            }else if (action.equals("com.garmetra.edilife.smartplug.homeactivity.callback.action.orientation.landscape")) {
                //auto rotate orientation to landscape

                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }else if (action.equals("com.garmetra.edilife.smartplug.homeactivity.callback.action.orientation.portrait")) {
                //auto rotate orientation to portrait
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        }
    };

    /**
     * Finds the fragment by the same class-name tag showFragment adds it under; returns null until
     * that add transaction has run.
     */
    private MainFragment getCurrentFragment() {
        return (MainFragment) getSupportFragmentManager().findFragmentByTag(MainFragment.class.getName());
    }

    private Locale originalLocale;

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        super.setRequestedOrientation(requestedOrientation);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Log2.log(TAG, "error", "onCreate : " + this.hashCode());
        // Passing null instead of savedInstanceState stops the fragment manager from restoring old
        // fragments, so the MainFragment added below is the only one under its tag.
        super.onCreate(null);

        // a restored instance is sent back to MainActivity in onResume
        if (savedInstanceState != null) wasRestored = true;

        Bundle bundle = getIntent().getExtras();
        MainFragment mainFragment = MainFragment.newInstance(bundle);
        // commit only schedules the transaction, so the sp_lay_root container set by
        // setContentView further down exists when it executes.
        showFragment(mainFragment, MainFragment.class.getName());

        //request orientation to portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //keep the locale to restore it on configuration changes
        originalLocale = getBaseContext().getResources().getConfiguration().locale;

        //prevent screen off
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.setContentView(R.layout.sp_home_activity);
        // Enter animation for this screen; finish applies the matching exit animation.
        overridePendingTransition(R.anim.m_in_from_top, R.anim.m_freeze);
    }

    /**
     * Registered in a field initializer so that registration happens before the activity starts,
     * as the result API requires; the callback reads the result code without acting on it.
     */
    public ActivityResultLauncher activityResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            result.getResultCode();
                        }
                    });

    /**
     * Used for a restored instance: starts MainActivity through the result launcher and finishes
     * this activity at once.
     */
    private void launchMainActivity() {
        Log2.log(TAG, "error", "isRecycle");
        Intent main = new Intent(HomeActivity.this, MainActivity.class);
        activityResultLauncher.launch(main);
        HomeActivity.this.finish();
    }

    private void showFragment(Fragment fragment, String name) {
        Log2.log(TAG, "error", "show fragment : " + fragment);
        getSupportFragmentManager().beginTransaction().add(R.id.sp_lay_root, fragment, name).show(fragment).commit();
    }

    @Override
    public void onBackPressed() {
        // Back goes to the fragment's onLeftAction and super is not called, so the system back
        // press never finishes the activity directly; with no fragment present it does nothing.
        if (getCurrentFragment() != null) getCurrentFragment().onLeftAction();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Forces the locale captured in onCreate back into the new configuration and the process
        // default, so a system language change while this screen is open keeps its text in the
        // launch language.
        if (originalLocale != null) {
            newConfig.locale = originalLocale;
            Locale.setDefault(originalLocale);
            getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());
        }

        // For example, portrait to landscape sends "go" and sets goSent, and a further landscape
        // configuration change sends nothing. Returning to portrait clears goSent, so the next
        // landscape sends again.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && !goSent) {
            //auto GO
            goSent = true;
            Intent goMsg = new Intent();
            goMsg.setAction("com.garmetra.edilife.smartplug.mainframe.callback.action.go");
            if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.O) {
                goMsg.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                goMsg.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
            localBroadcastManager.sendBroadcast(goMsg);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            goSent = false;
        }
    }

    @Override
    public void onDestroy() {
        Log2.log(TAG, "error", "onDestroy : " + this.hashCode());
        super.onDestroy();

        // Drops the shared DeviceState instance; setResultWithData reads it, so a result must be
        // set before this point.
        collectGarbage();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log2.log(TAG, "error", "onNewIntent" + this.hashCode());
        super.onNewIntent(intent);

        registerNavReceiver();
    }

    @Override
    protected void onPause()
    {
        Log2.log(TAG, "error", "onPause : " + this.hashCode());
        super.onPause();

        // Local broadcasts are not queued, so back and orientation actions sent while paused are
        // dropped.
        unregisterNavReceiver();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onUserLeaveHint() {
        Log2.log(TAG, "error", "USER LEAVE HINT");

        super.onUserLeaveHint();

    }

    @Override
    protected void onResume() {
        Log2.log(TAG, "error", "onResume : " + this.hashCode());
        super.onResume();

        isPaused = false;

        // A restored instance never registers the receiver and hands off to MainActivity instead.
        if (wasRestored) {
            launchMainActivity();
        } else {
            registerNavReceiver();
        }
    }

    /**
     * Listens through LocalBroadcastManager for the three actions navReceiver handles, so only
     * senders in this process reach it.
     */
    private void registerNavReceiver(){
        LocalBroadcastManager mManager = LocalBroadcastManager.getInstance(getApplicationContext());
        IntentFilter filter;

        filter = new IntentFilter();
        filter.addAction("com.garmetra.edilife.smartplug.homeactivity.callback.action.activity.back");
        filter.addAction("com.garmetra.edilife.smartplug.homeactivity.callback.action.orientation.landscape");
        filter.addAction("com.garmetra.edilife.smartplug.homeactivity.callback.action.orientation.portrait");

        mManager.registerReceiver(this.navReceiver, filter);
    }

    private void unregisterNavReceiver(){
        isPaused = true;

        //unregister receiver
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(this.navReceiver);
        Log2.log(TAG, "error", "UNREGISTER ACTIVITY'S RECEIVER");
    }

    private void collectGarbage() {
        DeviceState.clearInstance();
        Log2.log(TAG, "error", "SYSTEM GC");
    }

    /**
     * Needs the MainFragment to be present. The device uid and powerSwitch are sent as JSON.
     */
    private void setResultWithData(int opt){
        DeviceStatusRequest jdata = new DeviceStatusRequest();
        jdata.duid = getCurrentFragment().getDeviceUid();
        jdata.power = DeviceState.getInstance().powerSwitch;
        String strJsonData = JsonUtils.toJson(jdata);
        // The result reuses this activity's launch intent, so its original extras go back with the
        // JSON; opt becomes the caller's result code.
        Intent resultData = getIntent();
        resultData.putExtra("com.garmetra.edilife.mainactivity.switch.data", strJsonData);

        setResult(opt, resultData);
    }

    @Override
    public void finish() {
        Log2.log(TAG, "error", "onFinish : " + this.hashCode());
        // overridePendingTransition right after super.finish sets the exit animation for this
        // close.
        super.finish();
        overridePendingTransition(R.anim.m_fade_in, R.anim.m_out_to_top);
    }
}
