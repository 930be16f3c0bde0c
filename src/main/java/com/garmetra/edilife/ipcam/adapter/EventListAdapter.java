/*
 * Shows camera event entries as list rows, newest first, each with a date, a file name and either
 * a thumbnail or a progress bar. The row count comes from labels added with addItem, while each
 * row's content is read from AppState.eventSettings.events.eventList at a reversed position. When
 * a row has no thumbnail yet, getView asks LifeManager for that event's file once per row
 * position, tracked in loadedFlags. The row keeps its progress bar until the record's thumbnail is
 * set and the row is drawn again.
 */
package com.garmetra.edilife.ipcam.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garmetra.edilife.R;
import com.garmetra.sdk.LifeManager;

import java.util.ArrayList;
import java.util.List;

import app.model.AppLog;
import app.model.AppState;
import app.model.EventRecord;

import data.EventFileRequest;

import app.device.model.JsonUtils;

public class EventListAdapter extends BaseAdapter {
	private String eventFilePath;
	private int selectedIndex;
	
	private String 	logTag 		 = EventListAdapter.class.getSimpleName();
	private Boolean debugEnabled = false;
	
	/**
	 * Row labels added through addItem: their count drives getCount and getItem returns them,
	 * while the row contents come from the event list.
	 */
	private ArrayList<String>items = new ArrayList<String>();
	private LayoutInflater inflater;
	/**
	 * One slot per event, sized in the constructor from the event count at that moment; a slot of
	 * 1 means the file for that row position has already been requested. It stays null when the
	 * event list was empty at construction.
	 */
	private int[] loadedFlags;
	private Context context;
	
	/**
	 * Shared decode settings for every thumbnail: inSampleSize 4 decodes at a quarter of the width
	 * and height (a 640x480 image becomes 160x120), and RGB_565 uses 2 bytes per pixel.
	 */
	public BitmapFactory.Options decodeOptions;

	private LifeManager lifeManager = null;
	private List<EventRecord> events;

	public EventListAdapter(Context context) {
		super();
		this.context= context;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		lifeManager = LifeManager.getInstance();

		this.decodeOptions 				  = new BitmapFactory.Options();
		this.decodeOptions.inSampleSize   = 4;
		this.decodeOptions.inPreferredConfig = android.graphics.Bitmap.Config.RGB_565;

		if ( AppState.eventSettings.events == null || AppState.eventSettings.events.eventList.size() <= 0 ) return;

		this.loadedFlags  = new int[AppState.eventSettings.events.eventList.size()];
	}

	/**
	 * Requests the event file behind a row. The row position is mirrored into the event list (row
	 * 0 of 5 events selects element 4), and the request id is that element index plus 1000, so
	 * element 4 is sent as 1004. The flag is set first so later redraws of the row do not repeat
	 * the request, even when the path is null or empty and nothing is sent.
	 */
	private void loadEventFile(final int index) {
		this.loadedFlags[index] = 1;

		selectedIndex 			 = (AppState.eventSettings.events.eventList.size() - index - 1);
		this.eventFilePath  	 = AppState.eventSettings.events.eventList.get(selectedIndex).imgPath;

		if (debugEnabled) {
			Log.e(logTag, "get snapshot position="+index +",select="+this.selectedIndex);
			Log.e(logTag, "get eventFile Path="+this.eventFilePath);
			Log.e(logTag, "get eventFile ID="+(this.selectedIndex+1000));
		}

		// Raised before the path check, so it is set even when no request goes out.
		AppLog.eventFileRequested = true;

		if ( this.eventFilePath  != null ) {
			if ( this.eventFilePath.length() > 0 ) {
				// Serialises the device id, the request id and the image path to JSON and hands
				// the string to LifeManager.
				String logmsg = JsonUtils.toJson(new EventFileRequest(AppState.duid, this.selectedIndex+1000, this.eventFilePath));
				this.lifeManager.getEventFile(logmsg);
			}
		}
	}


	/**
	 * Each call adds one row to getCount and redraws the list.
	 */
	public void addItem(final String item) {
		items.add(item);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int index) {
		return items.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	public class ViewHolder {
		public ImageView photo;
		public TextView dateView;
		public TextView fileNameView;		
		public ProgressBar progressBar;		
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unnecessary calls
		// to findViewById() on each row.
		ViewHolder holder;
		int 	   invIndex;
		String 	   fileName;
		String[]   values;
		
		// When convertView is not null, we can reuse it directly, there is no need to re-inflate it.
		// We only inflate a new View when the convertView supplied by ListView is null.
		if ( convertView == null ) {
			holder 		  = new ViewHolder();
			convertView   = inflater.inflate(R.layout.ic_event_list_content, null);

			holder.photo  = (ImageView)   convertView.findViewById(R.id.ic_photo);
			holder.dateView  	 = (TextView)    convertView.findViewById(R.id.ic_date);
			holder.fileNameView  = (TextView)    convertView.findViewById(R.id.ic_file_name);
			holder.progressBar   = (ProgressBar) convertView.findViewById(R.id.event_progressbar);
			// Text colours are set once per inflated row; recycled rows keep them.
			holder.dateView.setTextColor(this.context.getResources().getColor(R.color.my_dark_gray));
			holder.fileNameView.setTextColor(this.context.getResources().getColor(R.color.my_dark_gray));
			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextView and the ImageView.
			holder = (ViewHolder) convertView.getTag();
		}

		// Reread on every call so rows reflect the current shared event list.
		this.events = AppState.eventSettings.events.eventList;

		// Rows run newest first: with 3 events, row 0 shows element 2 and row 2 shows element 0; a
		// row past the end, such as row 4, gives -2 and is clamped to element 0.
		invIndex = (this.events.size() - index - 1);
		if ( this.events.size() > 0 ) {
			if ( invIndex < 0 ) invIndex = 0;

			// A non-empty recording path wins over the image path; either way the last segment is
			// the name, so "a/b/c.jpg" gives "c.jpg".
			if ( this.events.get(invIndex).recPath.length() < 1 ) {
				values = this.events.get(invIndex).imgPath.split("/");
			} else {
				values = this.events.get(invIndex).recPath.split("/");
			}

			// the fileName is into the last row of the split array
			if ( values.length > 0 ) {
				fileName = values[values.length-1];
			} else {
				fileName = "";
			}

			if (debugEnabled) Log.e(logTag, "file name = "+fileName);
			try {
				holder.dateView.setText(this.events.get(invIndex).date);
				holder.fileNameView.setText(fileName);

				if ( this.events.get(invIndex).thumbnail != null ) {
					holder.progressBar.setVisibility(View.GONE);
					holder.photo.setVisibility(View.VISIBLE);
					// The thumbnail bytes are decoded again on every call with the shared sample
					// options; the bitmap is not kept.
					holder.photo.setImageBitmap(BitmapFactory.decodeByteArray(this.events.get(invIndex).thumbnail,0,this.events.get(invIndex).thumbnail.length, this.decodeOptions) );
				} else {
					// display the progress bar
					holder.progressBar.setVisibility(View.VISIBLE);
					holder.photo.setVisibility(View.GONE);

					// Checked by row position rather than event index, so each position triggers
					// at most one request while the flags last.
					if ( this.loadedFlags[index] != 1 ) {
						if (debugEnabled) Log.e(logTag, "new event adapter index = "+index );
						// go to download the eventFile
						this.loadEventFile(index);
					}
				}
			} catch( Exception ex ) {
				// A failure while filling the row is printed and the row is returned as far as it
				// was filled.
				ex.printStackTrace();
			}
		}
		return convertView;
	}
}
