/*
 * Shows a fixed list of strings as spinner rows built from the settings spinner layout. getView
 * reuses convertView through a tagged ViewHolder, while getDropDownView inflates a new white row
 * each time and hides its more arrow. icons is private and nothing here adds to it, so both
 * methods hide the icon view.
 */
package app.timezone;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmetra.edilife.R;

import java.util.ArrayList;

/**
 *
 * A simple spinner adapter for a list of strings, using the settings spinner layout.
 *
 */
public class StringSpinnerAdapter extends BaseAdapter {

    private final ArrayList<String> items = new ArrayList<String>();
    private final ArrayList<Drawable> icons = new ArrayList<Drawable>();


    public StringSpinnerAdapter(String[] items) {
        // The strings are copied into the adapter's own list; a null array throws on the for-each.
        for (String item : items) { this.items.add(item); }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getDropDownView(int position, View contentView, ViewGroup parent) {
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        View view = mInflater.inflate(R.layout.sp_settings_spinner_page,null);
        view.setBackgroundColor(parent.getContext().getResources().getColor(R.color.color_white));

        ImageView more = (ImageView) view.findViewById(R.id.sp_spinner_more);
        more.setVisibility(View.INVISIBLE);

        TextView t = (TextView) view.findViewById(R.id.sp_spinner_name);
        t.setText(items.get(position));
        // The icon view is looked up under androidx.loader's icon id.
        ImageView icon = (ImageView) view.findViewById(androidx.loader.R.id.icon);
        if (icons != null && icons.size() > 0) {
            icon.setImageDrawable(icons.get(position));
        }
        else {
            icon.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself.
        return position;
    }

    /**
     * Caches the label and icon views on a recycled row, so findViewById runs only when the row is
     * first inflated.
     */
    static class ViewHolder {
        TextView label;
        ImageView icon;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.sp_settings_spinner_page,parent,false);
            holder = new ViewHolder();
            holder.label = (TextView) convertView.findViewById(R.id.sp_spinner_name);
            holder.icon = (ImageView) convertView.findViewById(androidx.loader.R.id.icon);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.label.setText(items.get(position));
        if (icons != null && icons.size() > 0) {
            holder.icon.setImageDrawable(icons.get(position));
        }
        else {
            holder.icon.setVisibility(View.GONE);
        }
        return convertView;
    }
}
