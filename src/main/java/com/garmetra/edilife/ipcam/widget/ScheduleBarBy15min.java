/*
 * Draws one day of a weekly schedule as a horizontal bar of 96 slots and, when tapped, opens a
 * dialog listing that day's time ranges. onLayout picks the day from the view's own id and posts
 * loadScheduleAsync after 800 ms. That method runs on a background thread: it passes the device's
 * schedule text through AppLog.decodeSchedule, cuts the day's 96 characters into scheduleData,
 * then sets dataReady and requests a redraw. onDraw paints a grid and the slots, and onClick turns
 * scheduleData into TimeRange items for a WheelPickerDialog whose show listener fills in the list
 * and title.
 */
package com.garmetra.edilife.ipcam.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garmetra.edilife.R;
import com.garmetra.edilife.ipcam.HomeActivity;

import java.util.ArrayList;

import app.ui.adapter.ScheduleListAdapter;

import app.model.AppLog;
import app.model.AppState;
import app.model.TimeRange;

public class ScheduleBarBy15min extends View implements View.OnClickListener {
	/**
	 * Inflated by showScheduleDialog and read by populateDialog, so it always belongs to the most
	 * recently opened dialog.
	 */
	private View dialogView;
	private String TAG = "ScheduleBarBy15min";
	private int viewWidth;
	private int viewHeight;
	private AppState dataHolder = new AppState();
	private Paint paint = new Paint();
	private Bitmap gridBitmap;
	private Bitmap barBitmap;
	private Canvas barCanvas;
	/**
	 * One character per slot for the selected day; only '1' counts as on, and onDraw and onClick
	 * both expect 96 characters.
	 */
	private String scheduleData;
	/**
	 * Stays -1 until the first onLayout; every switch sends -1 to its default branch, which is the
	 * Saturday case.
	 */
	private int selectedDay = -1;
	private final int SUNDAY = 0;
	private final int MONDAY = 1;
	private final int TUESDAY = 2;
	private final int WEDNESDAY = 3;
	private final int THURSDAY = 4;
	private final int FRIDAY = 5;
	private final int SATURDAY = 6;
	/**
	 * Cleared at the start of each load and set again in its finally block; while it is false,
	 * onDraw shows only the grey placeholder bar.
	 */
	private boolean dataReady = false;
	private Handler handler = new Handler();
	private Runnable refreshTask = () -> loadScheduleAsync();
	private Thread loadThread;

	public ScheduleBarBy15min(Context context) {
		super(context);
	}

	public ScheduleBarBy15min(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The title comes from selectedDay, and any value outside 0 to 5 gets the Saturday title.
	 */
	private void populateDialog(ArrayList<TimeRange> list, DialogInterface widgetDialog){
		ListView scheduleList = dialogView.findViewById(R.id.schedule_list);
		TextView errorMsg = dialogView.findViewById(R.id.schedule_error_msg);
		errorMsg.setVisibility(View.GONE);
		scheduleList.setVisibility(View.VISIBLE);
		ScheduleListAdapter adapter = new ScheduleListAdapter(getContext(),0,
				list,ScheduleListAdapter.defaultStyle);
		scheduleList.setAdapter(adapter);

		switch (selectedDay) {
			case SUNDAY:
				((TextView) dialogView.findViewById(R.id.schedule_tittle)).setText(getResources()
						.getString(R.string.sp_sunday_schedule));
				break;
			case MONDAY:
				((TextView) dialogView.findViewById(R.id.schedule_tittle)).setText(getResources()
						.getString(R.string.sp_monday_schedule));
				break;
			case TUESDAY:
				((TextView) dialogView.findViewById(R.id.schedule_tittle)).setText(getResources()
						.getString(R.string.sp_tuesday_schedule));
				break;
			case WEDNESDAY:
				((TextView) dialogView.findViewById(R.id.schedule_tittle)).setText(getResources()
						.getString(R.string.sp_wednesday_schedule));
				break;
			case THURSDAY:
				((TextView) dialogView.findViewById(R.id.schedule_tittle)).setText(getResources()
						.getString(R.string.sp_thursday_schedule));
				break;
			case FRIDAY:
				((TextView) dialogView.findViewById(R.id.schedule_tittle)).setText(getResources()
						.getString(R.string.sp_friday_schedule));
				break;
			case SATURDAY:
			default:
				((TextView) dialogView.findViewById(R.id.schedule_tittle)).setText(getResources()
						.getString(R.string.sp_saturday_schedule));
				break;
		}


	}

	/**
	 * Gives onClick an all-off day (96 '0' slots) so the dialog can still open when no valid data
	 * has loaded.
	 */
	private String createEmptySchedule(){
		StringBuilder data = new StringBuilder();
		for(int i = 0; i < 96; i ++){
			data.append('0');
		}
		return data.toString();
	}

	/**
	 * dialogView must be inflated and set as content before show(), because the show listener
	 * reads it through populateDialog.
	 */
	private void showScheduleDialog(ArrayList<TimeRange> schedule) {
		Dialog widgetDialog = new WheelPickerDialog(getContext(),R.style.ic_MyDialog1,
				WheelPickerDialog.PickerMode.alert);
		dialogView = LayoutInflater.from(getContext()).inflate(R.layout.ic_own_dialog_schedule_list,null);
		LinearLayout.LayoutParams diaLp = new LinearLayout.LayoutParams(HomeActivity.getScreenWidth() - 50,
				(int) ((double) HomeActivity.getScreenHeight() * 0.314d));
		widgetDialog.setContentView(dialogView,diaLp);
		Window dialogWindow = widgetDialog.getWindow();
		dialogWindow.setWindowAnimations(R.style.ic_dialogWindowAnim);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.x = -50;
		lp.y = HomeActivity.getScreenHeight();
		widgetDialog.onWindowAttributesChanged(lp);
		widgetDialog.setCanceledOnTouchOutside(true);
		widgetDialog.setCancelable(true);
		widgetDialog.setOnShowListener(l -> populateDialog(schedule,l));
		widgetDialog.show();

	}

	/**
	 * Each call starts a new thread and replaces loadThread, so repeated layouts can leave several
	 * loads running at once.
	 */
	public void loadScheduleAsync(){

		loadThread = new Thread(){
			@Override
			public void run() {
				dataReady = false;
				try {
					if (dataHolder == null) {
						return;
					}
					String textData = dataHolder.deviceState.feature.usbPowerScheduleData;
					// The decoded text is stored in the static AppState.usbScheduleSlots, so it is
					// shared with every other reader of that field.
					AppState.usbScheduleSlots = AppLog.decodeSchedule(textData);
					String allData = AppState.usbScheduleSlots;
					if (allData.length() < 168) {
						Log.e(TAG, "ScheduleBarBy15min allData length NG=" + allData.length());
						return;
					}
					//0 is sunday, 1 is monday, ......6 is saturday
					switch (selectedDay) {
						case SUNDAY: textData = allData.substring(0, 96); break;
						case MONDAY: textData = allData.substring(96, 192); break;
						case TUESDAY: textData = allData.substring(192, 288); break;
						case WEDNESDAY: textData = allData.substring(288, 384); break;
						case THURSDAY: textData = allData.substring(384, 480); break;
						case FRIDAY: textData = allData.substring(480, 576); break;
						case SATURDAY:
						default: textData = allData.substring(576, 672); break;
					}
					scheduleData = textData;
				} catch (
						Exception ex) {

				} finally {
					// This finally block also runs after both early returns, so the placeholder
					// state always ends; if scheduleData is still null, onDraw keeps showing the
					// placeholder.
					dataReady = true;
					// postInvalidate is used because this runs off the UI thread.
					postInvalidate();
				}
			}
		};
		loadThread.start();
	}

	@Override
	public void onClick(View v) {
		if(scheduleData == null){
			scheduleData = createEmptySchedule();
		}
		// Any other length is replaced with an empty day, so AppLog.parseTimeRanges only ever sees
		// 96 characters.
		if(scheduleData.length() != 96){
			scheduleData = createEmptySchedule();
		}
		ArrayList<TimeRange> timeRanges = AppLog.parseTimeRanges(scheduleData);
		showScheduleDialog(timeRanges);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The five grid lines fall at 0, w/4, w/2, 3w/4 and w, which is every 24 slots. With a
		// width of 400 they are at 1, 100, 200, 300 and 399, because both edge lines are moved
		// inward by one pixel.
		int gap = viewWidth / 4;
		// Both bitmaps are created only on the first successful draw, so a later size change keeps
		// the original bitmaps. If memory runs out, barCanvas stays null and the next draw tries
		// again.
		if (barCanvas == null) {
			try {
				gridBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
				barBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
				barCanvas = new Canvas(barBitmap);
			} catch (OutOfMemoryError e) {
				return;
			}
			Canvas grid = new Canvas(gridBitmap);
			paint.setColor(Color.parseColor("#b0b0b0"));
			paint.setStrokeWidth(1f);
			int dx = 0;
			for (int i = 0; i < 5; i++) {
				dx = i * gap;
				if (dx == 0) {
					dx = 1;
				} else if (dx == viewWidth) {
					dx--;
				}
				grid.drawLine(dx, 0, dx, viewHeight, paint);
			}

		}
		// Placeholder drawing: the grid plus a grey line through the middle, one fifth of the view
		// height thick.
		if(dataReady == false || scheduleData == null) {
			paint.setStrokeWidth(viewHeight/5);
			paint.setColor(Color.parseColor("#939498"));
			canvas.drawBitmap(gridBitmap, 0, 0, null);
			canvas.drawLine(0, viewHeight / 2, viewWidth, viewHeight / 2, paint);
			return;
		}

		paint.setStrokeWidth(viewHeight/5);

		// This is slots per pixel. At a width of 480 it is 0.2, so pixel 100 reads slot 20.
		float sensorBarGap = (float)96.0/viewWidth;

		int sensorValue = 0;

		synchronized (scheduleData) {

			if(scheduleData.length() < 1) {
			    return;
            }

			// Each pixel column draws a one-pixel segment, so the previous contents of barBitmap
			// are overwritten column by column.
			for (int i = 0; i < viewWidth - 1; i++) {

				int sensorIndex = (int) (sensorBarGap * i);

				// Guards against a width under 96, where rounding could otherwise read past the
				// last slot.
				if (sensorIndex > scheduleData.length() - 1) {
					sensorIndex = scheduleData.length() - 1;
				}

				try {
					if (scheduleData.charAt(sensorIndex) == '1') {
						sensorValue = 1;
					} else {
						sensorValue = 0;
					}
				}catch (ArrayIndexOutOfBoundsException ex){

					sensorValue = 0;
				}


				if(sensorValue == 0) {
					paint.setColor(Color.parseColor("#939498"));
				}else {
					paint.setColor(Color.parseColor("#f6931e"));
				}

				barCanvas.drawLine(i, viewHeight/2, i+1, viewHeight/2, paint);

			}//end of "for(int i=0 ; i<viewWidth-1 ; i++){"

		}

		// The grid is drawn first so that the bar appears on top of it.
		canvas.drawBitmap(gridBitmap, 0, 0, null);
		canvas.drawBitmap(barBitmap, 0, 0, null);

	}//end of "protected void onDraw(Canvas canvas){"

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		viewWidth = this.getWidth();
		viewHeight = this.getHeight();
		// A View's findViewById matches the view itself, so this reads the view's own id; any id
		// that is not one of the six listed selects Saturday.
		if(findViewById(R.id.sun_schedule_bar) != null){
			selectedDay = SUNDAY;
		}else if(findViewById(R.id.mon_schedule_bar) != null){
			selectedDay = MONDAY;
		}else if(findViewById(R.id.tue_schedule_bar) != null){
			selectedDay = TUESDAY;
		}else if(findViewById(R.id.wed_schedule_bar) != null){
			selectedDay = WEDNESDAY;
		}else if(findViewById(R.id.thu_schedule_bar) != null){
			selectedDay = THURSDAY;
		}else if(findViewById(R.id.fri_schedule_bar) != null){
			selectedDay = FRIDAY;
		}else{
			selectedDay = SATURDAY;
		}

		// Every layout pass posts another delayed load, so repeated layouts trigger repeated
		// reloads.
		handler.postDelayed(refreshTask, 800);

		setOnClickListener(this);
		
	}//end of "protected void onLayout(boolean changed, int left, int top, int right, int bottom){"

}
