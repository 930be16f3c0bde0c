package app.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmetra.edilife.R;
import com.garmetra.edilife.ipcam.page.CloudStoragePage;

import java.util.ArrayList;

import app.model.AppState;
import ui.MessageDialog;

/**
 * A spinner of cloud providers. Picks are handled by a touch listener on each drop-down row,
 * matched by label: the first does nothing, the second and third send authorization broadcasts.
 */
public class CloudStorageAdapter extends BaseAdapter {

  private final ArrayList<String> labels;

  /**
   * While icons is empty, the icon view is hidden.
   */
  private final ArrayList<Drawable> icons;

  private LayoutInflater inflater;

  private Context context;

  private CloudStoragePage page;

  /**
   * @param con context passed from the Activity
   * @param strings String Array containing the strings to be displayed in the Spinner
   * @param page the page that holds the provider spinner
   */
  public CloudStorageAdapter(Context con, String[] strings, CloudStoragePage page) {

    labels = new ArrayList<String>();
    icons = new ArrayList<Drawable>();

    this.context = con;
    this.page = page;

    this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // At least three labels are expected, because onLabelTouch reads labels 0 to 2 in turn until
    // one matches.
    int j = strings.length;
    for (int i = 0; i < j; i++) {
      labels.add(strings[i]);
    }
  }

  /**
   * Handles a touch on a row of the drop-down list: on a press, requests the authorization of
   * the chosen cloud provider and notifies the provider spinner of the page.
   *
   * @param labelText the label of the touched row
   * @param view the touched row
   * @param event the touch event
   * @return true if the event was a press and has been handled, false otherwise
   */
  private boolean onLabelTouch(TextView labelText, View view, MotionEvent event) {
    // Only the press acts; moves and releases return false.
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      String str3 = labelText.getText().toString();
      String str1 = this.labels.get(0).toString();

      // Rows are matched by text, so duplicate labels resolve to the earliest position.
      if (str3.equals(str1)) {
        // the first entry needs no action
      } else if (str3.equals(labels.get(1).toString())) {
        // The second provider (Dropbox) sends its request only while the camera supports Dropbox
        // v2 (support.dropbox.v2 is 1). Otherwise the cloud alert is shown.
        if (AppState.deviceState.properties.supportDropboxV2 == 1) { // enable

          Intent intent = new Intent("action.get.dropbox.oauth2");
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
          }

          // A local broadcast only reaches receivers registered in this process's
          // LocalBroadcastManager.
          LocalBroadcastManager.getInstance(this.context)
              .sendBroadcast(intent);

        } else {
          MessageDialog localMessageDialog =
              new MessageDialog(
                  this.context,
                  this.context.getResources().getString(R.string.setting_cloud_alert_msg));
          localMessageDialog.show();
        }
      } else if (str3.equals(labels.get(2).toString())) { // Google Drive
        Intent intent = new Intent("action.get.google.auth.code");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          intent.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        LocalBroadcastManager.getInstance(this.context)
            .sendBroadcast(intent);
      }

      // Every press closes the drop-down, the first row included. Returning true consumes the
      // press, so the row's own touch handling does not see it.
      page.providerSpinner.closeDropDown();
      return true;
    }

    return false;
  }

  @Override
  public int getCount() {
    return this.labels.size();
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    View item =
        this.inflater.inflate(R.layout.ic_settings_spinner_page, null);
    item.setBackgroundColor(this.context.getResources().getColor(R.color.color_white));

    ImageView im_more = (ImageView) item.findViewById(R.id.ic_spinner_more);
    im_more.setVisibility(View.INVISIBLE);

    TextView txtspinner = (TextView) item.findViewById(R.id.ic_spinner_name);
    txtspinner.setText(this.labels.get(position));
    txtspinner.setTextColor(this.context.getResources().getColor(R.color.my_dark_gray));
    ImageView img = (ImageView) item.findViewById(R.id.ic_icon);

    // A new listener is attached on each inflate. It reads the row's label when the touch happens.
    item.setOnTouchListener(
        new View.OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
            return onLabelTouch(txtspinner, v, event);
          }
        });

    if ((this.icons != null) && (this.icons.size() > 0)) {
      img.setImageDrawable(this.icons.get(position));
    } else {
      img.setVisibility(View.GONE);
    }
    return item;
  }

  @Override
  public Object getItem(int position) {

    return this.labels.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(final int index, View convertView, ViewGroup viewgroup) {

    // Rows are recycled through the holder here, while getDropDownView inflates a new row every
    // time.
    ViewHolder holder = null;

    // if we're creating the view for the first time, get the views that we need
    if (convertView == null) {

      // initialize the rows for the ListView
      convertView =
          this.inflater.inflate(R.layout.ic_settings_spinner_page, viewgroup, false);
      holder = new ViewHolder();

      // gets the elements for each row
      holder.labelView = (TextView) convertView.findViewById(R.id.ic_spinner_name);
      holder.iconView = (ImageView) convertView.findViewById(R.id.ic_icon);

      // stores the holder in the view for later use
      convertView.setTag(holder);
    } else {

      // reuse the holder of a view that has already been created
      holder = (ViewHolder) convertView.getTag();
    }

    // sets the text for the label
    holder.labelView.setText(this.labels.get(index));
    holder.labelView.setTextColor(this.context.getResources().getColor(R.color.my_dark_gray));

    if ((this.icons != null) && (this.icons.size() > 0)) {
      holder.iconView.setImageDrawable(this.icons.get(index));
    } else {
      // Nothing here makes the icon visible again, so a hidden icon stays hidden on a recycled
      // row.
      holder.iconView.setVisibility(View.GONE);
    }

    return convertView;
  }

  /**
   * Holds the views of a row so that a recycled row needs no new lookups.
   */
  static class ViewHolder {
    TextView labelView;
    ImageView iconView;
  }
}
