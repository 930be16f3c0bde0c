/*
 * Lists TimeRange entries, each row showing an on or off icon from isEnabled and the text from
 * getLabel. The row layout depends on style: the first layout when style equals the shared
 * defaultStyle, the second otherwise.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmetra.edilife.R;

import java.util.List;

import app.model.TimeRange;

public class ScheduleListAdapter extends ArrayAdapter<TimeRange> {

    /**
     * Shared by all instances; as an int field it starts at 0, so until something sets it, style 0
     * picks the first layout and any other value the second.
     */
    public static int defaultStyle;

    private List<TimeRange> scheduleItems;

    private Context context;

    private int style;


    public ScheduleListAdapter(Context context, int layoutResourceId, List<TimeRange> scheduleItems, int style) {
        super(context, layoutResourceId, scheduleItems);
        this.context = context;
        this.scheduleItems = scheduleItems;
        this.style = style;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup paramViewGroup) {

        View localView;
        if (this.style == defaultStyle) localView = LayoutInflater.from(this.context).inflate(R.layout.sp_schedule_list_content, null);
        else localView = LayoutInflater.from(this.context).inflate(R.layout.sp_schedule_list_content_style2, null);


        // Reads the list given to the superclass, so positions match what ArrayAdapter reports in
        // getCount.
        TimeRange schedule = scheduleItems.get(position);
        if (schedule.isEnabled()) {
            ((ImageView) localView.findViewById(R.id.sp_schedule_list_content_schedule_icon)).setImageResource(R.drawable.sp_schedule_on);
        } else {
            ((ImageView) localView.findViewById(R.id.sp_schedule_list_content_schedule_icon)).setImageResource(R.drawable.sp_schedule_off);
        }

        String timeRange = schedule.getLabel();
        ((TextView) localView.findViewById(R.id.sp_schedule_list_content_schedule)).setText(timeRange);

        return localView;
    }

}
