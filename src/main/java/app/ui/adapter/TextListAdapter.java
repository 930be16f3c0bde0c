/*
 * Shows strings as spinner or list rows built from one list-item layout, inflating a new row on
 * each call. The closed view follows two switches: highlighted picks the text color, and
 * largeText, fixed at construction, enlarges and blackens the text. Drop-down rows ignore both
 * switches and show a separator line.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garmetra.edilife.R;

import java.util.ArrayList;

public class TextListAdapter extends BaseAdapter {

    private final ArrayList<String> items;

    private LayoutInflater mInflater;

    private Context context;

    /**
     * Public and read on each getView, so a change shows once the views are redrawn.
     */
    public boolean highlighted = true;

    private boolean largeText;

    public TextListAdapter(Context con, String[] strings, boolean textSetting) {
        super();
        items = new ArrayList<String>();
        this.context = con;
        this.largeText = textSetting;
        this.mInflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        int j = strings.length;
        for (int i = 0; i < j; i++)
            items.add(strings[i]);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View item;
        TextView txt;
        item = mInflater.inflate(R.layout.ic_custom_list_item, null);
        item.findViewById(R.id.spinner_more).setVisibility(View.GONE);
        // The separator is shown only in the drop-down; getView hides it.
        item.findViewById(R.id.img_line_custom).setVisibility(View.VISIBLE);
        txt = (TextView) item.findViewById(R.id.txt_music);
        txt.setGravity(Gravity.CENTER_VERTICAL);
        txt.setVisibility(View.VISIBLE);
        txt.setTextColor(this.context.getResources().getColor(R.color.top_bar_tittle));
        txt.setText(items.get(position));
        // This second color replaces the one set above, so drop-down text uses my_gray_75.
        txt.setTextColor(this.context.getResources().getColor(R.color.my_gray_75));
        return item;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup paramViewGroup) {
        View item;
        TextView txt;
        item = mInflater.inflate(R.layout.ic_custom_list_item, null);
        item.findViewById(R.id.spinner_more).setVisibility(View.GONE);
        item.findViewById(R.id.img_line_custom).setVisibility(View.GONE);
        txt = (TextView) item.findViewById(R.id.txt_music);

        // For example, highlighted false without largeText gives light gray text.
        if (this.highlighted) {
            txt.setTextColor(this.context.getResources().getColor(R.color.top_bar_tittle));
        } else {
            txt.setTextColor(Color.LTGRAY);
        }

        txt.setGravity(Gravity.CENTER_VERTICAL);
        txt.setVisibility(View.VISIBLE);
        // When largeText is set, the black color here overrides either color chosen above, so
        // highlighted has no visible effect.
        if (this.largeText) {
            // getDimension returns pixels, so the size is applied in pixel units to avoid scaling
            // it twice.
            txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimension(R.dimen.txt_middle_size));
            txt.setEllipsize(TextUtils.TruncateAt.END);
            txt.setTextColor(this.context.getResources().getColor(android.R.color.black));
        }
        txt.setText(items.get(position));
        return item;
    }

}
