/*
 * A custom View that draws one weekday's on/off schedule as a horizontal bar and opens a dialog
 * listing that day's time ranges when tapped. onLayout records the size, picks the weekday from
 * the view's id and registers the click listener. loadSchedule starts a thread that copies the
 * day's enabled flag and per-minute string from the DeviceState singleton, then sets loaded and
 * requests a redraw. onDraw caches a grid bitmap and paints the bar from the minute string, or a
 * grey placeholder line until data is ready. onClick makes the string a full day, decodes it into
 * ranges and shows the dialog, which onDialogShow fills in.
 */
package com.garmetra.edilife.smartplug.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.cgi.DensityUtils;
import app.cgi.DialogFactory;
import app.cgi.ScheduleUtils;

import app.mainframe.ActionListener;
import app.mainframe.DialogButtonListener;
import app.mainframe.MainFragment;

import com.garmetra.edilife.R;

import app.state.DeviceState;
import app.state.ValueFlag;

import app.timezone.ScheduleItemAdapter;

import java.util.ArrayList;

public class ScheduleBar extends View implements View.OnClickListener, DialogButtonListener,ActionListener{
	
	
	/**
	 * One Paint is shared by grid, data and placeholder drawing, so each use sets its color and
	 * stroke width first.
	 */
	private Paint paint = new Paint();
	private int barWidth;
	private int barHeight;
	/**
	 * 1 to 5 mean Monday to Friday and 7 means Sunday; any other value, including the initial 0
	 * and the 6 set in onLayout, falls to the Saturday branches.
	 */
	private int dayOfWeek;
	private Thread loader;
	/**
	 * Written by the loader thread and read in onDraw; while false only the placeholder is drawn.
	 */
	private boolean loaded = false;
	/**
	 * Non-null only after both bitmaps were created, so onDraw uses it to build the grid just
	 * once.
	 */
	private Canvas dataCanvas;
	private Bitmap gridBitmap;
	private Bitmap dataBitmap;
	private MainFragment fragment;
	/**
	 * One character per minute of the day, where '1' means on; stays null until the loader reads
	 * it.
	 */
	private String scheduleData;
	private Handler handler = new Handler();
	private boolean scheduleEnabled;
    /**
     * Filled by onClick before the dialog opens and read by onDialogShow.
     */
    ArrayList<ValueFlag> schedules;
	
	public ScheduleBar(Context context) {
		super(context);
	}

	public ScheduleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

		
	/**
	 * Each case passes the same layout and screen size and differs only in the title string.
	 */
	private void showDayDialog(){
		Activity activity = fragment.getActivity();
		DisplayMetrics metric = DensityUtils.getDisplayMetrics(activity.getWindowManager());
		int dialogLayout = R.layout.sp_own_dialog_schedule_list;
		switch (dayOfWeek){
			case 1:
				DialogFactory.showMenuWithTitle(this, R.string.sp_monday_schedule, dialogLayout, 2, 0, metric.widthPixels, metric.heightPixels, fragment.getFragmentManager());
				break;
			case 2:
				DialogFactory.showMenuWithTitle(this, R.string.sp_tuesday_schedule, dialogLayout, 2, 0, metric.widthPixels, metric.heightPixels, fragment.getFragmentManager());
				break;
			case 3:
				DialogFactory.showMenuWithTitle(this, R.string.sp_wednesday_schedule, dialogLayout, 2, 0, metric.widthPixels, metric.heightPixels, fragment.getFragmentManager());
				break;
			case 4:
				DialogFactory.showMenuWithTitle(this, R.string.sp_thursday_schedule, dialogLayout, 2, 0, metric.widthPixels, metric.heightPixels, fragment.getFragmentManager());
				break;
				
			case 5:
				DialogFactory.showMenuWithTitle(this, R.string.sp_friday_schedule, dialogLayout, 2, 0, metric.widthPixels, metric.heightPixels, fragment.getFragmentManager());
				break;
			case 7:
				DialogFactory.showMenuWithTitle(this, R.string.sp_sunday_schedule, dialogLayout, 2, 0, metric.widthPixels, metric.heightPixels, fragment.getFragmentManager());
				break;
			default:
				
				DialogFactory.showMenuWithTitle(this, R.string.sp_saturday_schedule, dialogLayout, 2, 0, metric.widthPixels, metric.heightPixels, fragment.getFragmentManager());
				break;
		}
	}
	

	@Override
	public void onDialogButtonClick(String callerTag, Dialog dialog, int interver) {}
	
	

	/**
	 * Only the "menu" tag is handled: enabled days get the decoded range list, disabled days get a
	 * message in place of the list.
	 */
	@Override
	public void onDialogShow(String callerTag, Dialog dialog) {
		
		if(callerTag.equals("menu"))
		{
			ListView listViewSchedule = (ListView)dialog.findViewById(R.id.sp_own_dialog_schedule_list_content);
		    TextView txtMsg = (TextView)dialog.findViewById(R.id.sp_own_dialog_schedule_list_error_msg);
			if(scheduleEnabled){
				txtMsg.setVisibility(View.GONE);
				listViewSchedule.setVisibility(View.VISIBLE);
			    listViewSchedule.setAdapter(new ScheduleItemAdapter(getContext(), 0, schedules, 0));
				
			}else{
				listViewSchedule.setVisibility(View.GONE);
				txtMsg.setVisibility(View.VISIBLE);
				txtMsg.setText(R.string.sp_schedule_disable);			
			}
		}
	}
	
	
	
	/**
	 * The fragment is kept for showDayDialog. If this runs before onLayout, dayOfWeek is still 0
	 * and the Saturday data is read.
	 */
	public void loadSchedule(MainFragment fragment){
		this.fragment = fragment;
		loader = new Thread(){

			@Override
			public void run() {
					// Cleared first so a draw during loading shows the placeholder, not stale
					// data.
					loaded = false;
                try {
                	switch (dayOfWeek) {
						case 1:
							scheduleEnabled = DeviceState.getInstance().mondayEnabled;
							scheduleData = DeviceState.getInstance().mondayMinutes;
							break;
						case 2:
							scheduleEnabled = DeviceState.getInstance().tuesdayEnabled;
							scheduleData = DeviceState.getInstance().tuesdayMinutes;
							break;
						case 3:
							scheduleEnabled = DeviceState.getInstance().wednesdayEnabled;
							scheduleData = DeviceState.getInstance().wednesdayMinutes;
							break;
						case 4:	
							scheduleEnabled = DeviceState.getInstance().thursdayEnabled;
							scheduleData = DeviceState.getInstance().thursdayMinutes;
							break;
						case 5:
							scheduleEnabled = DeviceState.getInstance().fridayEnabled;
							scheduleData = DeviceState.getInstance().fridayMinutes;
							break;
						case 7:
							scheduleEnabled = DeviceState.getInstance().sundayEnabled;
							scheduleData = DeviceState.getInstance().sundayMinutes;
							break;
						default:
							scheduleEnabled = DeviceState.getInstance().saturdayEnabled;
							scheduleData = DeviceState.getInstance().saturdayMinutes;
							break;
					}										
				} catch (Exception e) {
				}finally{
					// Runs even after an exception, so the view always redraws; a null
					// scheduleData then just keeps the placeholder.
					loaded = true;
					postInvalidate();
				}
			}
			
		};
		loader.start();
		
	}
	
	
	
	// One '0' per minute of the day
	private String createEmptySchedule()
	{
		// 1440 is 24 × 60, one '0' per minute.
		String tempData="";
			for (int i = 0; i < 1440; i++) {	
				tempData=tempData+"0";
			}
		
		return tempData;
	}
	
	@Override
	public void onClick(View v) {
		
	// Null data, or data of any other length (e.g. 1439 chars), is replaced by an all-off day so
	// decodeRanges always gets 1440 minutes; the replaced field also changes what later draws
	// show.
	if(scheduleData==null)
	{
		scheduleData=createEmptySchedule();
	}
	else
		{
	if(scheduleData.length()!=1440)
	{
		scheduleData=createEmptySchedule();
	}
		}
	schedules  = ScheduleUtils.decodeRanges(scheduleData);
	showDayDialog();	
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Quarter-day spacing; with width 400 the grid lines fall at 0, 100, 200, 300 and 400.
		int interval = barWidth / 4;
		// Bitmaps are sized once from the first draw; on OutOfMemoryError the frame is skipped and
		// creation is retried on the next draw.
		if(dataCanvas==null){
			try {
				gridBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
				dataBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);			
				dataCanvas = new Canvas(dataBitmap);
			} catch (OutOfMemoryError e) {
				return;
			}
			Canvas gridCanvas = new Canvas(gridBitmap);
			paint.setColor(Color.parseColor("#b0b0b0"));
			paint.setStrokeWidth(1f);
			for(int i=0;i<5;i++){
				int x = i*interval;
				// Edge lines move 1px inward (0 → 1, 400 → 399) so they stay inside the bitmap;
				// the right one moves only when barWidth divides by 4.
				if(x==0)x=1;else
					if(x==barWidth)x=barWidth-1;
				gridCanvas.drawLine(x, 0, x, barHeight, paint);
			}
		}
		if(loaded && scheduleData!=null){
			paint.setStrokeWidth(barHeight/5);
			// Minutes of the day per pixel
			float factor = 1440f / barWidth;
			
			synchronized (scheduleData) {
				// An empty string returns before anything is copied to the screen canvas.
				if(scheduleData.length()<1) return;
				for(int i=0;i<barWidth-1;i++){
					int v;
					try {
						int idx = (int)(i*factor);
						// Clamps to the last character when the string is shorter than the bar
						// implies.
						if(idx>scheduleData.length()-1) idx = scheduleData.length()-1;
						v = (scheduleData.charAt(idx)=='1')?1:0;
					} catch (ArrayIndexOutOfBoundsException e) {
						v = 0;
					}
					// Grey for off minutes, orange for on minutes.
					if(v==0) paint.setColor(Color.parseColor("#939498")); else paint.setColor(Color.parseColor("#f6931e"));
					dataCanvas.drawLine(i, barHeight/2, i+1, barHeight/2, paint);
				}
			}
			
			// Grid first, then the data bitmap, which is transparent apart from its middle stroke.
			canvas.drawBitmap(gridBitmap,0, 0, null);
			canvas.drawBitmap(dataBitmap, 0, 0, null);						
		}else{			

			// Placeholder while loading or with no data: a grey full-width line over the grid.
			paint.setStrokeWidth(barHeight/5);
			paint.setColor(Color.parseColor("#939498"));
			canvas.drawBitmap(gridBitmap,0, 0, null);
			canvas.drawLine(0, barHeight/2, barWidth, barHeight/2, paint);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Cached here because onDraw uses them for all geometry.
		barWidth = getWidth();
		barHeight = getHeight();
		
		// findViewById on this view matches its own id, so the weekday comes from which bar id it
		// was given, with Saturday as the fallback.
		if(findViewById(R.id.sp_schedule_main_form_sun_schedule_bar	)!=null){
        	dayOfWeek = 7;
        }
        else if(findViewById(R.id.sp_schedule_main_form_mon_schedule_bar)!=null){
        	dayOfWeek = 1;
        }
        else if(findViewById(R.id.sp_schedule_main_form_tue_schedule_bar)!=null){
        	dayOfWeek = 2;
        }
        else if(findViewById(R.id.sp_schedule_main_form_wed_schedule_bar	)!=null){
        	dayOfWeek = 3;
        }
        else if(findViewById(R.id.sp_schedule_main_form_thu_schedule_bar	)!=null){
        	dayOfWeek = 4;
        }
        else if(findViewById(R.id.sp_schedule_main_form_fri_schedule_bar	)!=null){
        	dayOfWeek = 5;
        }
        else
        {        
        	dayOfWeek = 6;
        }
		// Tapping any bar goes through onClick to that day's dialog.
		this.setOnClickListener(this);
	}
	
	

}
