/*
 * Shows one day's enabled time ranges of a USB schedule as list rows and writes them back to the
 * device. The constructor filters the given list down to enabled ranges, and getCount, getItem and
 * getView all index that filtered list. A RuleItemState per position caches the row view and
 * whether its confirm-delete panel is open. Touches on a row's delete button toggle these panels,
 * and a confirm click removes the range locally. sendDayRules rebuilds this day's 96 quarter-hour
 * slots from the remaining ranges, splices them into the week string in AppState and sends the
 * result through the static shared config.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetra.edilife.R;
import com.garmetra.edilife.ipcam.page.USBScheduleSettingPage;
import com.garmetra.sdk.LifeManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.device.model.CgiRequest;
import app.device.model.JsonUtils;
import app.model.AppLog;
import app.model.AppState;
import app.model.TimeRange;
import app.model2.UsbScheduleConfig;

public class UsbScheduleListAdapter extends ArrayAdapter<TimeRange> {
    /**
     * Static, so every adapter instance reads and changes one config object; sendDayRules
     * overwrites its schedule fields before each send.
     */
    public static UsbScheduleConfig shared = new UsbScheduleConfig();

    private String logTag = "USBScheSetListAdapter";
    /**
     * While false, every log call in this class is skipped.
     */
    private Boolean debug = false;

    private Context context;
    private LayoutInflater inflater;
    private int day;
    /**
     * Rows index this list, not the list handed to super, so changes to the original list are not
     * seen until filterEnabled runs again.
     */
    private ArrayList<TimeRange> enabledRules = new ArrayList<TimeRange>();
    /**
     * Parallel to enabledRules by position; it starts empty and is filled by resetItemStates or by
     * getView appending states.
     */
    private ArrayList<RuleItemState> itemStates = new ArrayList<RuleItemState>();

    private LifeManager lifeManager = LifeManager.getInstance();

    public UsbScheduleListAdapter(Context context, int resource, ArrayList<TimeRange> objects, int day) {
        super(context, resource, objects);
        this.context = context;
        filterEnabled(objects);
        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.day = day;
    }

    /**
     * Each state is closed and holds no view, so getView inflates fresh rows afterwards.
     */
    public void resetItemStates() {
        itemStates.clear();
        if(enabledRules == null) return;
        for (int i = 0; i < enabledRules.size(); i++) {
            itemStates.add(new RuleItemState(null, false));
        }
    }

    /**
     * Closes every open confirm-delete panel and returns true if at least one was open. A state is
     * marked open only after its view was used, so its getView() is non-null here.
     */
    public boolean hideConfirmDeletes() {
        boolean result = false;
        if(itemStates == null) return false;
        for(int i=0;i<itemStates.size();i++) {
            RuleItemState s = itemStates.get(i);
            if(s.isConfirmShown()) {
                View v = s.getView().findViewById(R.id.sp_schedule_setting_list_content_confirm_delete_schedule);
                v.setVisibility(View.GONE);
                RuleItemState.setConfirmShown(s,false);
                result = true;
            }
        }
        return result;
    }

    @Override
    public TimeRange getItem(int i) {
        return enabledRules.get(i);
    }

    /**
     * Clearing first makes a repeat call replace the list; order is kept, and an empty input
     * leaves no rows.
     */
    public void filterEnabled(ArrayList<TimeRange> objects) {
        enabledRules.clear();
        for (int i = 0; i < objects.size(); i++) {
            TimeRange r = objects.get(i);
            if (r.isEnabled() == true) {
                enabledRules.add(r);
            }
        }
    }

    /**
     * Returns the first open position or -1; onDeleteTouch closes every panel before opening one,
     * so at most one is normally open.
     */
    public int indexOfConfirming() {
        if(itemStates == null) return -1;
        for(int i=0;i<itemStates.size();i++) {
            RuleItemState s = itemStates.get(i);
            if(s.isConfirmShown()) return i;
        }
        return -1;
    }

    @Override
    public int getCount() {
        return enabledRules.size();
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so ids shift after a deletion.
        return i;
    }

    /**
     * The request wrapper carries customID and the CGI path, and the command JSON carries the
     * action and info with the device id and MAC from AppState; LifeManager receives both strings.
     */
    public void sendCustomCgi(String action, Object info, int customID) {
        String strJsonDo = JsonUtils.toJson(new CgiRequest(AppState.duid, customID, "/acme.cgi"));
        String strJSON = JsonUtils.buildCommandJson("ACMECORP", AppState.duid, AppState.deviceMac, action, info);
        if (debug == true) {
            Log.e(logTag, "customID = " + customID + ",tryCustomCGI strJSON = \n" + strJSON);
        }
        lifeManager.customCGI(strJsonDo, strJSON);
    }


    /**
     * usbScheduleSlots holds the whole week as 672 chars: 7 days of 96 quarter-hour slots (7 * 96 =
     * 672). Only this day's 96 chars are rewritten. Any other length makes this return without
     * sending.
     */
    public void sendDayRules() {
        StringBuffer allData = new StringBuffer(AppState.usbScheduleSlots);
        if (allData.length() != 672) {
            if (debug == true) {
                Log.e(logTag, "sendRemoveOneRule length NG=" + allData.length());
            }
            return;
        }
        // Day d starts at 96 * d, so day 3 rewrites chars 288 to 383; any day outside 0 to 6
        // rewrites day 0's slots.
        int start = 0;
        switch (this.day) {
            case 0:
                start = 0;
                break;
            case 1:
                start = 96;
                break;
            case 2:
                start = 96 * 2;
                break;
            case 3:
                start = 96 * 3;
                break;
            case 4:
                start = 96 * 4;
                break;
            case 5:
                start = 96 * 5;
                break;
            case 6:
                start = 96 * 6;
                break;
            default:
                start = 0;
        }

        StringBuilder sb = new StringBuilder();
        int j = 0;
        // Slot index is hour * 4 + minute / 15 with integer division, so 01:10 maps to 4; for
        // 01:00 to 02:30 (4 to 10), slots 0 to 3 get '0' and 4 to 10 get '1', because j only
        // advances after slot 10 is appended. Rules are consumed in list order, so the bits match
        // only when enabledRules is sorted by start and non-overlapping.
        for (int i = 0; i < 24 * 4; i++) {
            // Once every rule is consumed, both bounds stay far above 95, so every remaining slot
            // gets '0'.
            int startRule = 1000000000;
            int endRule = 1000000000;

            if (j < this.enabledRules.size()) {
                TimeRange r = this.enabledRules.get(j);
                startRule = r.getStartHour() * 4 + r.getStartMinute() / 15;
                endRule = r.getEndHour() * 4 + r.getEndMinute() / 15;
            }

            if (i < startRule) {
                sb.append('0');
            } else if (i >= startRule) {
                sb.append('1');
                if (i >= endRule) {
                    j++;
                    if (debug == true) {
                        Log.e(logTag, "i=" + i + ",j=" + j);
                    }
                }
            }
        }
        if (debug == true) {
            Log.e(logTag, "send str=" + sb.toString());
        }
        // sb always holds 96 chars, so the week string keeps its 672 length.
        allData.replace(start, start + sb.length(), sb.toString());
        if (debug == true) {
            Log.e(logTag, "send allData=" + allData);
        }
        // Storing the plain week string lets the next call start from the updated schedule.
        AppState.usbScheduleSlots = String.valueOf(allData);
        // The encoded form goes to the device; usbScheduleSlots keeps the plain slot string.
        String tempData = AppLog.encode(allData.toString());
        // The schedule is marked enabled on every send, even when no ranges remain.
        shared.feature.scheduleEnable = 1;
        shared.feature.scheduleData = tempData;
        if (debug == true) {
            Log.e(logTag, "send tempData=" + tempData);
        }
        sendCustomCgi("set", shared, 37);
    }

    private class RuleItemState {
        private View view;
        private boolean confirmShown;

        public RuleItemState(View view, boolean confirmDeletionShown) {
            this.view = view;
            this.confirmShown = confirmDeletionShown;
        }

        public View getView() {
            return view;
        }

        public boolean isConfirmShown() {
            return this.confirmShown;
        }

        static void setConfirmShown(RuleItemState state, boolean shown) {
            state.confirmShown = shown;
        }

        public void setView(View v) {
            this.view = v;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is ignored; each position reuses its own cached view, so its panel state
        // stays with it.
        View v = null;
        RuleItemState currentState = null;
        if (position < itemStates.size()) {
            try {
                currentState = itemStates.get(position);
            } catch(IndexOutOfBoundsException ioobe) {}
            v = currentState.getView();
            if (v == null) {
                v = this.inflater.inflate(R.layout.sp_schedule_setting_list_content, null);
            }
        } else {
            v = this.inflater.inflate(R.layout.sp_schedule_setting_list_content, null);
        }

        final TimeRange rule = enabledRules.get(position);

        View scheduleSettings = v.findViewById(R.id.sp_schedule_setting_list_content_schedule_settings);
        final View confirmDeleteSchedule = v.findViewById(R.id.sp_schedule_setting_list_content_confirm_delete_schedule);

        ImageButton btnOnOff = (ImageButton) v.findViewById(R.id.sp_schedule_setting_list_content_schedule_onoff);
        final ImageButton btnDel = (ImageButton) v.findViewById(R.id.sp_schedule_setting_list_content_delete_schedule);
        TextView start = (TextView) v.findViewById(R.id.sp_schedule_setting_list_content_schedule_start);
        TextView end = (TextView) v.findViewById(R.id.sp_schedule_setting_list_content_schedule_end);

        final LinearLayout dragLayout = (LinearLayout) v.findViewById(R.id.sp_schedule_list_item_drag);
        dragLayout.setGravity(Gravity.CENTER);

        // The on/off button and settings area are hidden on every row this adapter builds.
        btnOnOff.setVisibility(View.GONE);
        btnOnOff.setEnabled(false);
        scheduleSettings.setVisibility(View.GONE);

        // List mode 1 enables the row and shows the delete button, any other mode hides it; either
        // way the confirm panel is hidden whenever the row is rebound.
        if (USBScheduleSettingPage.getListMode() == 1) {
            // enable item and its subviews
            v.setEnabled(true);
            confirmDeleteSchedule.setVisibility(View.GONE);
            btnDel.setVisibility(View.VISIBLE);
            btnDel.setEnabled(true);
        } else {
            v.setEnabled(false);
            confirmDeleteSchedule.setVisibility(View.GONE);
            btnDel.setVisibility(View.GONE);
            btnDel.setEnabled(false);
        }

        final String mStart = this.context.getString(R.string.sp_start_time) + " ";
        final String mEnd = this.context.getString(R.string.sp_end_time) + " ";

        // Only the time part is used, so 13:05 is shown as "13:05" whatever today's date is.
        SimpleDateFormat sfd = new SimpleDateFormat("HH:mm");
        Date dS = new Date();
        dS.setHours(rule.getStartHour());
        dS.setMinutes(rule.getStartMinute());
        start.setText(mStart + sfd.format(dS));
        Date dE = new Date();
        dE.setHours(rule.getEndHour());
        dE.setMinutes(rule.getEndMinute());
        end.setText(mEnd + sfd.format(dE));

        final UsbScheduleListAdapter adapter = this;
        if(USBScheduleSettingPage.getListMode() == 1) {
            // This listener only removes itself once the panel has a non-zero width and height; it
            // does nothing else.
            confirmDeleteSchedule.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (confirmDeleteSchedule.getWidth() != 0 && confirmDeleteSchedule.getHeight() != 0) {
                                confirmDeleteSchedule.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        }

                    }
            );

            // onDeleteTouch returns false, so the touch is not consumed and the button's normal
            // handling still runs.
            btnDel.setOnTouchListener((view, event) -> adapter.onDeleteTouch(position,view,event));
            confirmDeleteSchedule.setOnClickListener(view -> adapter.deleteRule(rule, position, view));
        }

        v.setBackgroundColor(getContext().getResources().getColor(R.color.item_bg));
        start.setTextColor(Color.BLACK);
        end.setTextColor(Color.BLACK);

        // set throws when position is past the end of itemStates, and the new state is then
        // appended.
        try {
            if(currentState != null) {
                currentState.setView(v);
                itemStates.set(position,currentState);
            } else itemStates.set(position,new RuleItemState(v,false));
        } catch(IndexOutOfBoundsException ioobe) {
            itemStates.add(new RuleItemState(v,false));
        }
        return v;
    }

    /**
     * On ACTION_UP any open panel is closed first, then this row's panel opens unless it was the
     * one already open; with row 2 open, tapping row 5 closes 2 and opens 5, while tapping row 2
     * only closes it. A missing state or view is ignored.
     */
    private boolean onDeleteTouch(int position, View view, MotionEvent event) {

        if(event.getAction() == MotionEvent.ACTION_UP) {
            int indexOfConfirming = indexOfConfirming();
            if(indexOfConfirming >= 0) hideConfirmDeletes();
            if(indexOfConfirming != position) {
                try {
                    RuleItemState s = itemStates.get(position);
                    boolean currentConfirmShown = s.isConfirmShown();
                    View v = s.getView().findViewById(R.id.sp_schedule_setting_list_content_confirm_delete_schedule);
                    if (currentConfirmShown) {
                        v.setVisibility(View.GONE);
                        RuleItemState.setConfirmShown(s,false);
                    } else {
                        v.setVisibility(View.VISIBLE);
                        RuleItemState.setConfirmShown(s,true);
                    }
                } catch(IndexOutOfBoundsException ioobe) {
                } catch(NullPointerException npe) {}
            }
        }
        return false;
    }

    /**
     * Only enabledRules changes and the list refreshes; nothing is sent here, and sendDayRules
     * reads enabledRules when it is called.
     */
    private void deleteRule(TimeRange rule, int position, View view) {
        view.setEnabled(false);
        if (debug == true) {
            Log.e(logTag, "_delete_confirm info=" + rule + ",Day=" + day);
        }
        enabledRules.remove(position);
        notifyDataSetChanged();
        view.setEnabled(true);
    }

}
