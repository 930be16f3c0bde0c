package com.garmetra.edilife.main.page;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmetra.edilife.common.db.DatabaseManager;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import app.device.store.DeviceInfo;

/** Test helpers: a host activity, saved devices and a local broadcast recorder. */
class HomePages {

    static AppCompatActivity activity() {
        return Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /** Shows the page as the activity's content and lets it lay out. */
    static <T extends View> T show(AppCompatActivity activity, T page) {
        activity.setContentView(page);
        idle();
        return page;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static DeviceInfo save(Context context, String mac, String name, int type, String location) {
        DeviceInfo d = new DeviceInfo();
        d.mac = mac;
        d.duid = "uid-" + mac;
        d.name = name;
        d.username = "admin";
        d.password = "1234";
        d.modelName = type == 2 ? "SP-2101W" : "IC-5150W";
        d.deviceType = type;
        d.location = location;
        DatabaseManager.getInstance(context).saveDevice(d);
        return d;
    }

    static DeviceInfo stored(Context context, String mac) {
        for (DeviceInfo d : DatabaseManager.getInstance(context).getDevices()) {
            if (d.mac.equals(mac)) return d;
        }
        return null;
    }

    static void closeDatabase() {
        if (DatabaseManager.instance != null) DatabaseManager.instance.close();
        DatabaseManager.instance = null;
    }

    static List<Intent> record(Context context, String... actions) {
        List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String a : actions) filter.addAction(a);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                got.add(intent);
            }
        }, filter);
        return got;
    }
}
