/*
 * List adapter that shows one row per Rule: its name, a mark when the Rule is enabled, and a
 * highlight on the selected row. Tapping a row's background calls setSelectedPosition, which
 * stores the index and redraws the list. Callers read the selection back either as a name from the
 * m_timezonelist_name array at the same position, or as the selected Rule's end hour. Clicks,
 * getView's highlight and both getters share this position, which starts at -1.
 */
package app.timezone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmetra.edilife.R;

import app.state.Rule;

import java.util.List;

public class TimezoneAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<Rule> items;
    /**
     * -1 means no selection; both getters treat any value outside 0..size-1 as none.
     */
    private int selectedPosition = -1;

    public TimezoneAdapter(Context context, List<Rule> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    private void onItemClick(int position, View view) {
        this.setSelectedPosition(position);
    }

    /**
     * A null items list makes this a no-op. Otherwise the click is ignored when the position
     * equals that Rule's start hour and the Rule is enabled. For example, position 3 whose enabled
     * Rule has start hour 3 keeps the old selection. The position must lie within the list bounds.
     */
    public void setSelectedPosition(int position) {
        if (this.items == null) {
            return;
        }
        if (position == this.items.get(position).getStartHour() && this.items.get(position).isEnabled()) {
            return;
        }
        this.selectedPosition = position;
        this.notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    /**
     * Takes the name from resources rather than from the Rule, so that array must follow the order
     * of items. Any out-of-range position gives null.
     */
    public String getSelectedTimezoneName() {
        if (this.selectedPosition >= this.items.size()) {
            return null;
        }
        if (this.selectedPosition < 0) {
            return null;
        }

        String[] timezoneNames = this.context.getResources().getStringArray(R.array.m_timezonelist_name);
        if (timezoneNames == null) {
            return null;
        }
        if (timezoneNames.length <= this.selectedPosition) {
            return null;
        }

        return timezoneNames[this.selectedPosition];
    }

    /**
     * Returns the selected Rule's getEndHour(), or -1 when nothing is selected or the entry is
     * null.
     */
    public int getSelectedTimezoneNumber() {
        if (this.selectedPosition >= this.items.size()) {
            return -1;
        }
        if (this.selectedPosition < 0) {
            return -1;
        }

        Rule rule = this.items.get(this.selectedPosition);
        if (rule == null) {
            return -1;
        }
        return rule.getEndHour();
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Caches a row's three child views so that recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView timezoneText;
        ImageButton markButton;
        RelativeLayout backgroundLayout;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;
        Rule rule = this.items.get(position);
        final String text = rule.getName();
        // With no view to recycle, the row is inflated without attaching it to parent and its
        // holder is stored as the tag; recycled views get their holder back from that tag.
        if (view == null) {
            view = this.inflater.inflate(R.layout.sp_timezone_list_content, parent, false);

            holder = new ViewHolder();
            holder.timezoneText = view.findViewById(R.id.sp_timezone_list_timezone_txt);
            holder.markButton = view.findViewById(R.id.sp_timezone_list_timezone_mark);
            holder.backgroundLayout = view.findViewById(R.id.sp_timezone_list_timezone_txt_bg);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // The listener is reset on every bind so a recycled row reports its current position.
        holder.backgroundLayout.setOnClickListener(view1 -> onItemClick(position, view1));
        holder.timezoneText.setText(text);

        // Both branches are needed because recycled rows keep the previous row's visibility and
        // background.
        if (rule.isEnabled()) {
            holder.markButton.setVisibility(View.VISIBLE);
        } else {
            holder.markButton.setVisibility(View.INVISIBLE);
        }

        if (this.selectedPosition == position) {
            holder.backgroundLayout.setBackgroundResource(R.color.colorAccent_90);
        } else {
            holder.backgroundLayout.setBackgroundResource(R.drawable.sp_settings_item_bg_black);
        }

        return view;
    }
}
