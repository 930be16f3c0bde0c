/*
 * Shows integers as spinner entries. The constructor turns each number into its decimal text once,
 * and getItem, getView and getDropDownView then read those strings by position. Both views come
 * from a newly inflated text layout on each call.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.garmetra.edilife.R;

public class NumberSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    private String[] labels;

    private LayoutInflater inflater;

    int gravity;

    Context context;

    public NumberSpinnerAdapter(Context context, int gravity, int[] label) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.labels = new String[label.length];
        this.gravity = gravity;
        for (int i = 0; i < label.length; i++) {
            // Concatenation with an empty string gives decimal text, so {5, 10, -1} becomes "5",
            // "10" and "-1".
            labels[i] = label[i] + "";
        }
    }

    @Override
    public String getItem(int position) {
        return labels[position];
    }

    @Override
    public int getCount() {
        return labels.length;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {

        View row = inflater.inflate(R.layout.ic_a_text, null);
        TextView mainLabel = (TextView) row.findViewById(R.id.a_txt);
        mainLabel.setText(labels[position]);
        // Drop-down rows are always centered; only the closed view uses the gravity passed to the
        // constructor.
        mainLabel.setGravity(Gravity.CENTER);
        return row;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // This is the view that will be displayed in the spinner once an option
    // has been selected
    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        View row = inflater.inflate(R.layout.ic_a_text, null);

        TextView mainLabel = (TextView) row.findViewById(R.id.a_txt);
        mainLabel.setText(labels[i]);
        // Whatever Gravity constant or combination was given at construction is applied as is.
        mainLabel.setGravity(gravity);

        return row;
    }

}
