/*
 * Lists sound names and marks one row, the index held in selected, by showing its image; every
 * other row hides it. Rows are reused through convertView.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmetra.edilife.R;

public class SoundListAdapter extends BaseAdapter {

    private String[] names;

    private LayoutInflater inflater;

    private Context context;

    /**
     * Starts at 0, so the first row is marked until setSelected is called.
     */
    private int selected = 0;

    public SoundListAdapter(Context con, String[] names) {
        super();
        this.context = con;
        this.names = names;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Only stores the index; the list shows the change after notifyDataSetChanged is called. An
     * index outside 0 to count minus one marks no row.
     */
    public void setSelected(int i) {
        this.selected = i;
    }

    @Override
    public int getCount() {
        return this.names.length;
    }

    @Override
    public Object getItem(int position) {
        // Whatever position is asked for, this returns the boxed selected index.
        return this.selected;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        String name = names[position];

        if (row == null) {
            row = inflater.inflate(R.layout.ic_pushsound_content, null);
        }

        TextView pushname = (TextView) row.findViewById(R.id.ic_name);
        ImageView sound = (ImageView) row.findViewById(R.id.ic_sound);

        // With a null name, the label keeps its text from the layout or from the recycled row.
        if (name != null) {
            pushname.setText(name);
        }

        if (this.selected != position) {
            sound.setVisibility(View.INVISIBLE);
        } else {
            sound.setVisibility(View.VISIBLE);
        }

        return row;
    }

}
