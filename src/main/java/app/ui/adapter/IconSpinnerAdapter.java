/*
 * Shows an array of labels in a spinner, each row inflated from one layout that holds a name and
 * an icon. The closed view and the drop-down rows are built the same way, but drop-down rows also
 * get a white background and an invisible "more" image. Labels are copied into a list at
 * construction, so later edits to the array are not seen.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmetra.edilife.R;

import java.util.ArrayList;

public class IconSpinnerAdapter extends BaseAdapter {

    private final ArrayList<String> labels;
    /**
     * While icons stays null, every row hides its icon image; when it is set, it needs one
     * drawable per label, indexed by position.
     */
    private ArrayList<Drawable> icons = null;

    private LayoutInflater inflater;

    private Context context;

    public IconSpinnerAdapter(Context context, String[] label) {
        labels = new ArrayList<String>();
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (int i = 0; i < label.length; i++) {
            labels.add(label[i]);
        }
    }

    @Override
    public int getCount() {
        return this.labels.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        View row;
        TextView mainLabel;
        ImageView imgIcon;

        // A new row is inflated on each call and convertView is not reused.
        row = inflater.inflate(R.layout.ic_settings_spinner_page, null);
        row.setBackgroundColor(this.context.getResources().getColor(R.color.color_white));
        ImageView im_more = (ImageView) row.findViewById(R.id.ic_spinner_more);
        // INVISIBLE rather than GONE keeps the space of the image, so the label stays where the
        // layout puts it.
        im_more.setVisibility(View.INVISIBLE);

        mainLabel = (TextView) row.findViewById(R.id.ic_spinner_name);
        mainLabel.setTextColor(this.context.getResources().getColor(R.color.my_dark_gray));

        mainLabel.setText(labels.get(position));
        imgIcon = (ImageView) row.findViewById(R.id.ic_icon);

        if (icons != null) {
            imgIcon.setImageDrawable(icons.get(position));
        } else {
            imgIcon.setVisibility(View.GONE);
        }

        return row;
    }

    @Override
    public Object getItem(int position) {
        return labels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {

        View row;
        TextView mainLabel;
        ImageView imgIcon;

        // The selected view keeps the layout's own background and "more" image, unlike the
        // drop-down rows.
        row = inflater.inflate(R.layout.ic_settings_spinner_page, null);

        mainLabel = (TextView) row.findViewById(R.id.ic_spinner_name);
        mainLabel.setTextColor(this.context.getResources().getColor(R.color.my_dark_gray));
        mainLabel.setText(labels.get(i));

        imgIcon = (ImageView) row.findViewById(R.id.ic_icon);
        if (icons != null) {
            imgIcon.setImageDrawable(icons.get(i));
        } else {
            imgIcon.setVisibility(View.GONE);
        }

        return row;
    }

}
