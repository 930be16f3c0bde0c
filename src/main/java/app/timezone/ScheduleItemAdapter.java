/*
 * Builds one row per ValueFlag: getView inflates one of two row layouts, chosen by the mode given
 * at construction, sets the icon to the on or off drawable according to isEnabled, and shows the
 * item's label. convertView is never reused, so each call inflates a new row.
 */
package app.timezone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.state.ValueFlag;

import com.garmetra.edilife.R;

import java.util.List;

/**
 *
 *  Lists schedule entries, each with an on/off icon and a label.
 */
public class ScheduleItemAdapter extends ArrayAdapter<ValueFlag> {
    private Context context;
    private List<ValueFlag> items;
    private int mode;

    public ScheduleItemAdapter(Context context, int textViewResourceId,List<ValueFlag> items, int mode) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
        this.mode = mode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rootView = null;
        // Mode 0 picks the first layout; any other value picks the style2 layout.
        if(mode==0) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            rootView = inflater.inflate(R.layout.sp_schedule_list_content, null);
        }else{
            LayoutInflater inflater = LayoutInflater.from(this.context);
            rootView = inflater.inflate(R.layout.sp_schedule_list_content_style2, null);
        }

        // position indexes the list passed to the constructor.
        ValueFlag item = items.get(position);
        if (item.isEnabled()) {
            ImageView image = (ImageView) rootView.findViewById(R.id.sp_schedule_list_content_schedule_icon);
            image.setImageResource(R.drawable.sp_schedule_on);
        }else{
            ImageView image = (ImageView) rootView.findViewById(R.id.sp_schedule_list_content_schedule_icon);
            image.setImageResource(R.drawable.sp_schedule_off);
        }
        String label = item.getLabel();

        TextView txt = (TextView) rootView.findViewById(R.id.sp_schedule_list_content_schedule);
        txt.setText(label);

        return rootView;
    }
}
