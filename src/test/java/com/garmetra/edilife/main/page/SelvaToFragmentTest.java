package com.garmetra.edilife.main.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.garmetra.edilife.MainActivity;
import com.garmetra.edilife.R;
import com.garmetra.edilife.common.db.DatabaseManager;
import com.garmetra.edilife.main.page.selvato.page.ActionListPage;
import com.garmetra.edilife.main.page.selvato.page.EventListPage;
import com.garmetra.edilife.main.page.selvato.page.HumidityPage;
import com.garmetra.edilife.main.page.selvato.page.SelvaToEditPage;
import com.garmetra.edilife.main.page.selvato.page.TemperaturePage;
import com.garmetra.edilife.main.page.selvato.widget.PickerView;
import com.garmetra.sdk.LifeManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import app.device.rule.SelvaTo;
import app.device.store.DeviceInfo;
import app.rule.model.ActionItem;
import device.control.LocalDeviceController;
import rulestore.RuleManager;
import selvato.RuleItemAdapter;
import stubs.sdk.ShadowLifeManager;

/**
 * The smart rule screens on the stand-in devices: the bridge holds one rule (its door sensor
 * switches the plug on). The stand-in plug reports no rule support in its search entry, so no plug
 * action could be offered, and the stand-in keeps a rule list that is set empty; the create, edit
 * and delete cases run on a copy of the data where the plug takes rules and the bridge holds a
 * second one (sound switches the plug off).
 */
@RunWith(RobolectricTestRunner.class)
public class SelvaToFragmentTest {

    private static final String BRIDGE = "02A0C1005170";
    private static final String PLUG = "02A0C1002101";

    @Rule
    public final HomePages main = new HomePages();
    private SelvaToFragment fragment;

    /** The rule page, opened from the home menu. */
    private void start() throws Exception {
        ShadowLifeManager.reset();
        LocalDeviceController.getInstance().clearCommands();
        Context app = RuntimeEnvironment.getApplication();
        save(app, "02A0C1003140", "C520C54C8C57388C85542C2D4AA7FF31FFEF2CEC738EFA18E93D9DECD9C529CF", "1234", "IC-3140W", 1);
        save(app, BRIDGE, "C7F1C0E8BA150918DC90064EBA0485387144CB9CBEBD1482696504BFFA974C29", "bridge-5170", "IC-5170SC", 1);
        save(app, PLUG, PLUG, "plug2101", "SP-2101W", 2);
        MainActivity activity = main.start();
        // MainActivity hands device answers to the page at once on the stand-in's thread, before
        // the page has shown what it posted right after asking; here they reach it on the main
        // thread a little later, as over a network
        Handler handler = new Handler(Looper.getMainLooper());
        LifeManager.getInstance().setLifeCallbackListener(new LifeManager.LifeCallbackListener() {
            public void onMainEvent(String devid, int job, int customId, byte[] data, int len, int ret) {
                handler.postDelayed(() -> HomePages.fragment(activity, SelvaToFragment.class)
                        .onLifeCallback(devid, job, data, len, ret), 20);
            }
            public void onVideoFrame(String m, byte[] d, int s, int f, int id, int w, int h, long t) {}
            public void onAudioData(String m, byte[] d, int s, int f, long t) {}
        });
        HomePages.menu(activity, R.id.m_main_menu_dlg_lay_smart_rule);
        fragment = HomePages.fragment(activity, SelvaToFragment.class);
        settle();
    }

    private static void save(Context app, String mac, String duid, String password, String model, int type) {
        DeviceInfo d = new DeviceInfo();
        d.mac = mac;
        d.duid = duid;
        d.name = model;
        d.username = "admin";
        d.password = password;
        d.modelName = model;
        d.deviceType = type;
        DatabaseManager.getInstance(app).saveDevice(d);
    }

    @After
    public void tearDown() {
        RuleManager.destroy();
    }

    /** Lets every device answer and the main thread run what the answers posted. */
    private static void settle() {
        for (int i = 0; i < 10; i++) {
            ShadowLifeManager.awaitIdle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private View page() {
        return fragment.flipper.getCurrentView();
    }

    private static View row(View page, int position) {
        RecyclerView list = page.findViewById(R.id.sr_recycle_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static JsonArray bridgeRules() {
        return JsonParser.parseString(ShadowLifeManager.deviceValue(BRIDGE, "selvato.rules")).getAsJsonArray();
    }

    private static JsonObject climateSensor() {
        for (JsonElement e : JsonParser.parseString(ShadowLifeManager.deviceValue(BRIDGE, "smartbridge.device")).getAsJsonArray()) {
            if (e.getAsJsonObject().get("uid").getAsInt() == 3) return e.getAsJsonObject();
        }
        return null;
    }

    /** Leaves the rule page and opens it again from the home menu, which reads the rules afresh. */
    private void reopen() {
        fragment.onLeftClick();
        settle();
        HomePages.menu(main.controller.get(), R.id.m_main_menu_dlg_lay_smart_rule);
        fragment = HomePages.fragment(main.controller.get(), SelvaToFragment.class);
        settle();
    }

    /** Taps the first row of a picker page offering this type (and sensor uid, unless -1). */
    private static void pick(View page, int type, int uid) {
        RuleItemAdapter adapter = (RuleItemAdapter) ((RecyclerView) page.findViewById(R.id.sr_recycle_list)).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ActionItem item = adapter.getItem(i);
            if (item.getTypeCode() == type && (uid < 0 || item.getData() == uid)) {
                row(page, i).findViewById(R.id.selvato_card_item_lay).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no item of type " + type);
    }

    @Test
    public void listShowsTheRuleTheBridgeHolds() throws Exception {
        start();

        List<SelvaTo> rules = RuleManager.getInstance().getRules();
        assertEquals(2, rules.size());
        SelvaTo door = rules.get(0);
        assertEquals(BRIDGE, door.getDevice().getMac());
        assertEquals(5, door.getEventType());
        assertEquals(2, door.getSmartbridgeUid());
        assertEquals(PLUG, door.getActionTarget().getMac());
        assertEquals(101, door.getActionType());
        assertTrue(door.isEnabled());
        // the sensor's name from the bridge's own list labels the row
        View item = row(page(), 0);
        assertEquals("Front Door", ((TextView) item.findViewById(R.id.event_condition_txt)).getText().toString());
        assertEquals(View.GONE, fragment.waitingView.getVisibility());
    }

    /**
     * Climate sensor at or above 18 degrees switches the plug on. The bridge's low threshold is
     * 18 already; the two would be equal, which the code widens by a degree.
     */
    @Test
    public void ruleFromBridgeSensorToPlugIsHeldByTheBridge() throws Exception {
        start();

        fragment.onRightClick();
        settle();
        pick((EventListPage) page(), 4, 3);

        TemperaturePage thresholds = (TemperaturePage) page();
        thresholds.findViewById(R.id.sm_temp_condition_switch).performClick();
        PickerView picker = thresholds.findViewById(R.id.sm_temp_picker);
        picker.setCurrentItem(18);
        picker.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        fragment.onRightClick();
        settle();

        pick((ActionListPage) page(), 101, -1);

        JsonArray held = bridgeRules();
        assertEquals(3, held.size());
        JsonObject rule = held.get(2).getAsJsonObject();
        assertEquals(3, rule.get("smartbridge.uid").getAsInt());
        assertEquals(4, rule.get("event.type").getAsInt());
        assertEquals(2, rule.get("event.condition").getAsInt());
        assertEquals(PLUG, rule.get("action.mac").getAsString());
        assertEquals(101, rule.get("action.type").getAsInt());
        assertEquals(18, climateSensor().get("temperature.max").getAsInt());
        assertEquals(17, climateSensor().get("temperature.min").getAsInt());
        assertEquals(3, RuleManager.getInstance().getRules().size());
        assertEquals(0, fragment.flipper.getDisplayedChild());

        // read again, then below 15 degrees as well: the low threshold stays when the first is switched off
        reopen();
        fragment.onRightClick();
        settle();
        pick((EventListPage) page(), 4, 3);
        PickerView below = page().findViewById(R.id.sm_temp_picker);
        below.setCurrentItem(15);
        below.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        fragment.onRightClick();
        settle();
        pick((ActionListPage) page(), 101, -1);
        assertEquals(15, climateSensor().get("temperature.min").getAsInt());
        row(page(), 2).findViewById(R.id.rule_switch).performClick();
        settle();
        assertEquals(0, bridgeRules().get(2).getAsJsonObject().get("enable").getAsInt());
        assertEquals(15, climateSensor().get("temperature.min").getAsInt());
    }

    /** Humidity at or above 22 % switches the plug on; read again from the bridge, it says so. */
    @Test
    public void humidityRuleReadsBackWithItsSignAndValue() throws Exception {
        start();

        fragment.onRightClick();
        settle();
        pick((EventListPage) page(), 204, 3);
        HumidityPage thresholds = (HumidityPage) page();
        thresholds.findViewById(R.id.sm_hum_condition_switch).performClick();
        PickerView picker = thresholds.findViewById(R.id.sm_hum_picker);
        picker.setCurrentItem(22);
        picker.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        fragment.onRightClick();
        settle();
        pick((ActionListPage) page(), 101, -1);
        assertEquals(22, climateSensor().get("humidity.max").getAsInt());

        reopen();
        fragment.onEditClick();
        settle();
        assertEquals(">= 22%", ((TextView) row(page(), 2).findViewById(R.id.event_condition_txt)).getText().toString());
    }

    /** Outside the bridge's LAN the page reaches it through the cloud; once it is gone a change says so. */
    @Test
    public void changeOnABridgeThatCannotBeReachedShowsTheFailure() throws Exception {
        start();
        ShadowLifeManager.setApMode(PLUG);
        reopen();
        assertEquals(BRIDGE, RuleManager.getInstance().getRules().get(0).getDevice().getMac());

        ShadowLifeManager.setOnline(BRIDGE, false);
        row(page(), 0).findViewById(R.id.rule_switch).performClick();
        settle();
        assertEquals(View.GONE, fragment.waitingView.getVisibility());
        assertEquals(main.controller.get().getString(R.string.m_unable_connect),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void ruleIsSwitchedOffAndOnEditedAndDeleted() throws Exception {
        start();

        View toggle = row(page(), 0).findViewById(R.id.rule_switch);
        toggle.performClick();
        settle();
        assertEquals(0, bridgeRules().get(0).getAsJsonObject().get("enable").getAsInt());
        toggle.performClick();
        settle();
        assertEquals(1, bridgeRules().get(0).getAsJsonObject().get("enable").getAsInt());

        // edit: the plug is switched off instead
        fragment.onEditClick();
        settle();
        SelvaToEditPage editor = (SelvaToEditPage) page();
        row(editor, 0).findViewById(R.id.action_back).performClick();
        settle();
        pick((ActionListPage) page(), 102, -1);
        assertEquals(102, bridgeRules().get(0).getAsJsonObject().get("action.type").getAsInt());
        assertEquals(102, RuleManager.getInstance().getRules().get(0).getActionType());
        assertEquals(editor, page());

        row(editor, 0).findViewById(R.id.rule_list_edit_item_btn_delete).performClick();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, bridgeRules().size());
        assertEquals(3, bridgeRules().get(0).getAsJsonObject().get("event.type").getAsInt());
        assertEquals(1, RuleManager.getInstance().getRules().size());
    }
}

