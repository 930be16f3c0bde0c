/*
 * Shows and edits a weekly USB power schedule kept as seven days of 96 fifteen-minute slots,
 * talking to the device through custom commands 36 (get), 37 (set schedule data) and 38 (set the
 * enable switch). In view mode, tapping a day stores it in selectedDay and triggers page action
 * 10. In edit mode, tapping a day zeroes that day's slots and sends the whole week back. Each
 * request shows a waiting indicator; onDataReceived hides it, writes the result into the shared
 * AppState.deviceState and calls refreshSchedule, which redraws the switch, day covers and
 * schedule bars from that state. The enable toggle redraws the page at once, but the device state
 * changes only when the cmd 38 reply arrives.
 */
package com.garmetra.edilife.ipcam.page;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garmetra.edilife.R;
import com.garmetra.edilife.ipcam.widget.ScheduleBarBy15min;
import com.garmetra.sdk.LifeManager;

import app.model.AppLog;
import app.model.AppState;

import app.model2.UsbScheduleConfig;
import app.model2.UsbScheduleEnableConfig;

import app.device.model.JsonUtils;

public class USBSchedulePage extends MyFrameLayout {

	private MainFrame mainFrame;
	private LifeManager lifeManager;
	private String logTag = "USBSchedulePage";
	/**
	 * Every Log.e call in this page is gated on this flag, so nothing is logged while it is false.
	 */
	private Boolean debugLog = false;

	/**
	 * Index 0 to 6 of the day last tapped in view mode, with 0 bound to Sunday and 6 to Saturday;
	 * it is read back through getSelectedDay.
	 */
	private int selectedDay;
	/**
	 * Local copy of the device's schedule-enable state, reread from AppState.deviceState in
	 * initLayout and refreshSchedule, and flipped by the enable button before the device confirms.
	 */
	private boolean scheduleOn = false;
	/**
	 * Payload for the cmd 37 request; onDataReceived copies its scheduleData into the device state
	 * when the reply arrives, so changing it before then would record data other than what was
	 * sent.
	 */
	private UsbScheduleConfig usbScheduleData;
	/**
	 * Payload for the cmd 38 request; its scheduleEnable becomes the device's
	 * usbPowerScheduleEnable once the reply arrives.
	 */
	private UsbScheduleEnableConfig usbScheduleSwitch;

	// ---- Page mode ----
	private final int modeView = 0;
	private final int modeEdit = 1;
	/**
	 * Starts in view mode; toggleMode flips it and applyModeViews rebinds every day row to match.
	 */
	private int mode = modeView;

	// ---- Small helper getters ----
	static String getTag(USBSchedulePage p) { return p.logTag; }
	/**
	 * The anonymous click listener in initLayout reads and writes this page's state only through
	 * these static accessors, which take the page explicitly.
	 */
	static boolean isScheduleOn(USBSchedulePage p) { return p.scheduleOn; }
	static UsbScheduleEnableConfig getUsbScheduleSwitch(USBSchedulePage p) { return p.usbScheduleSwitch; }
	static Boolean getDebugLog(USBSchedulePage p) { return p.debugLog; }
	static void setScheduleOn(USBSchedulePage p, boolean on) { p.scheduleOn = on; }

	// ---- Small helper mutators ----
	static void applyCoverStateOf(USBSchedulePage p, boolean on) { p.applyCoverState(on); }
	static void applyModeViewsOf(USBSchedulePage p) { p.applyModeViews(); }

	/**
	 * Covers or uncovers all seven day rows with the flag given; unlike refreshSchedule it does
	 * not reread the device state.
	 */
	private void applyCoverState(boolean on) {
		setDayCover(on, findViewById(R.id.mon_off_cover), findViewById(R.id.mon_txt));
		setDayCover(on, findViewById(R.id.tue_off_cover), findViewById(R.id.tue_txt));
		setDayCover(on, findViewById(R.id.wed_off_cover), findViewById(R.id.wed_txt));
		setDayCover(on, findViewById(R.id.thu_off_cover), findViewById(R.id.thu_txt));
		setDayCover(on, findViewById(R.id.fri_off_cover), findViewById(R.id.fri_txt));
		setDayCover(on, findViewById(R.id.sat_off_cover), findViewById(R.id.sat_txt));
		setDayCover(on, findViewById(R.id.sun_off_cover), findViewById(R.id.sun_txt));
	}

	/**
	 * Keeps the low 24 colour bits and replaces the alpha byte: 0x80336699 masks to 0x00336699,
	 * then becomes 0xFF336699 when on or 0x77336699 when off. txtView is cast to TextView without
	 * a check.
	 */
	private void setDayCover(boolean scheduleOn, View coverView, View txtView) {
		if (scheduleOn) {
			coverView.setVisibility(View.GONE);
			TextView t = (TextView) txtView;
			// fully opaque text (alpha 0xFF)
			t.setTextColor((t.getCurrentTextColor() & 0x00ffffff) + (255 << 24));
		} else {
			coverView.setVisibility(View.VISIBLE);
			TextView t = (TextView) txtView;
			// dimmed text (alpha 0x77)
			t.setTextColor((t.getCurrentTextColor() & 0x00ffffff) + (119 << 24));
		}
	}

	/**
	 * Builds empty request payloads, then inflates and binds the layout in view mode; the schedule
	 * itself is fetched later, by updatePage or a refresh.
	 */
	public USBSchedulePage(MainFrame mainFrame, LifeManager lifeManager) {
		super(mainFrame.getContext());
		this.mainFrame = mainFrame;
		this.lifeManager = lifeManager;
		usbScheduleData = new UsbScheduleConfig();
		usbScheduleSwitch = new UsbScheduleEnableConfig();
		initState();
	}

	/**
	 * The layout must be inflated before applyModeViews runs, because binding looks up the day
	 * views inside it.
	 */
	private void initState() {
		mode = modeView;
		initLayout();
		applyModeViews();
	}
	/**
	 * Rebinds all seven day rows for the current mode. The call order does not matter, since each
	 * call touches only its own day's views.
	 */
	private void applyModeViews() {
		if (mode == modeView) {

			bindDayButtonsView(0);
			bindDayButtonsView(6);
			bindDayButtonsView(5);
			bindDayButtonsView(4);
			bindDayButtonsView(3);
			bindDayButtonsView(2);
			bindDayButtonsView(1);

		} else { // modeEdit

			bindDayButtonsEdit(0);
			bindDayButtonsEdit(6);
			bindDayButtonsEdit(5);
			bindDayButtonsEdit(4);
			bindDayButtonsEdit(3);
			bindDayButtonsEdit(2);
			bindDayButtonsEdit(1);
		}
	}

	/**
	 * Ignores any UI input. It decodes the current week from the device state, sets the given
	 * day's 96 slots to '0', then re-encodes the whole week and sends it as cmd 37 with
	 * scheduleEnable forced to 1. Day d occupies characters 96*d to 96*d+95, so day 3 covers 288
	 * to 383.
	 */
	private void saveDaySchedule(int day, View src) {
		src.setEnabled(false);

		// Each tap starts from AppState.deviceState, which holds the last schedule fetched or
		// confirmed, not from an earlier edit still awaiting its reply.
		String scheduleNow = AppLog.decodeSchedule(
				AppState.deviceState.feature.usbPowerScheduleData);
		AppState.usbScheduleSlots = scheduleNow;

		// one week of 15-minute slots: 7 days x 96
		if (scheduleNow.length() != 672) {
			if (debugLog) Log.e(logTag, "scheduleEdit length NG=" + scheduleNow.length());
			return;
		}

		String preString = null;
		String dayString = null;
		String postString = null;

		// Splits the week into the slots before the day, the day itself and the slots after it.
		// Day 0 has no prefix and day 6 has no suffix, which the null checks below rely on.
		switch (day) {
			case 0:
				dayString = scheduleNow.substring(0, 96);
				postString = scheduleNow.substring(96, 672);
				break;

			case 1:
				preString = scheduleNow.substring(0, 96);
				dayString = scheduleNow.substring(96, 192);
				postString = scheduleNow.substring(192, 672);
				break;

			case 2:
				preString = scheduleNow.substring(0, 192);
				dayString = scheduleNow.substring(192, 288);
				postString = scheduleNow.substring(288, 672);
				break;

			case 3:
				preString = scheduleNow.substring(0, 288);
				dayString = scheduleNow.substring(288, 384);
				postString = scheduleNow.substring(384, 672);
				break;

			case 4:
				preString = scheduleNow.substring(0, 384);
				dayString = scheduleNow.substring(384, 480);
				postString = scheduleNow.substring(480, 672);
				break;

			case 5:
				preString = scheduleNow.substring(0, 480);
				dayString = scheduleNow.substring(480, 576);
				postString = scheduleNow.substring(576, 672);
				break;

			case 6:
				preString = scheduleNow.substring(0, 576);
				dayString = scheduleNow.substring(576, 672);
				postString = null;
				break;
		}

		// Looks for any slot other than '0'; a day with none is left alone and no command is sent.
		boolean isAllZero = true;
		for (int i = 0; i < dayString.length(); i++) {
			if (dayString.charAt(i) != '0') {
				isAllZero = false;
				break;
			}
		}

		// nothing to clear for this day
		if (isAllZero) return;

		// A run of 96 '0' characters, one per 15-minute slot of the day.
		StringBuffer clearedDaySb = new StringBuffer(96);
		for (int i = 0; i < 96; i++) {
			clearedDaySb.append('0');
		}
		String clearedDay = clearedDaySb.toString();

		String scheduleEdited;
		// Reassembles the full 672-slot week; for day 6 that is the first 576 slots followed by
		// the 96 zeros.
		if (preString == null) {
			scheduleEdited = clearedDay + postString;
		} else if (postString == null) {
			scheduleEdited = preString + clearedDay;
		} else {
			scheduleEdited = preString + clearedDay + postString;
		}

		// The encoded week must be 168 characters long, a quarter of the 672 slots; any other
		// length stops here, before anything is stored or sent.
		String encoded = AppLog.encodeSchedule(scheduleEdited);
		if (encoded.length() != 168) {
			if (debugLog) Log.e(logTag, "scheduleEdit final length NG=" + encoded.length());
			return;
		}

		// Before the checks, usbScheduleSlots held the unedited week, so an aborted clear leaves that
		// value there.
		AppState.usbScheduleSlots = scheduleEdited;

		// Sending slot data also turns the schedule on in the same request.
		usbScheduleData.feature.scheduleEnable = 1;
		usbScheduleData.feature.scheduleData = encoded;

		// The reply comes back to onDataReceived as cmd 37, which hides the waiting indicator and
		// redraws.
		sendCustomCommand("set", usbScheduleData, 37);
		showWaitingByType(1);

		src.setEnabled(true);
	}


	/**
	 * Stores the day before triggering page action 10, so getSelectedDay already returns it when
	 * that action runs.
	 */
	private void onDayClick(int day, View src) {
		src.setEnabled(false);

		selectedDay = day;

		setNextPageAction(getContext(), 10);

		src.setEnabled(true);
	}

	/**
	 * Edit-mode binding: tapping the day's detail view clears that day, the more marker is hidden
	 * and the delete marker shown. While appState is null it does nothing, so the previous binding
	 * stays.
	 */
	private void bindDayButtonsEdit(int day) {
		if (appState == null) return;

		final USBSchedulePage p = this;
		// Captures day, so each row's listener clears only its own day.
		View.OnClickListener listener = v -> p.saveDaySchedule(day, v);
		View detail;
		View detailMore;
		View detailDelete;

		switch (day) {
			case 0:
				detail = findViewById(R.id.sun_detail);
				detailMore = findViewById(R.id.sun_detail_more);
				detailDelete = findViewById(R.id.sun_detail_delete);
				break;

			case 1:
				detail = findViewById(R.id.mon_detail);
				detailMore = findViewById(R.id.mon_detail_more);
				detailDelete = findViewById(R.id.mon_detail_delete);
				break;

			case 2:
				detail = findViewById(R.id.tue_detail);
				detailMore = findViewById(R.id.tue_detail_more);
				detailDelete = findViewById(R.id.tue_detail_delete);
				break;

			case 3:
				detail = findViewById(R.id.wed_detail);
				detailMore = findViewById(R.id.wed_detail_more);
				detailDelete = findViewById(R.id.wed_detail_delete);
				break;

			case 4:
				detail = findViewById(R.id.thu_detail);
				detailMore = findViewById(R.id.thu_detail_more);
				detailDelete = findViewById(R.id.thu_detail_delete);
				break;

			case 5:
				detail = findViewById(R.id.fri_detail);
				detailMore = findViewById(R.id.fri_detail_more);
				detailDelete = findViewById(R.id.fri_detail_delete);
				break;

			case 6:
				detail = findViewById(R.id.sat_detail);
				detailMore = findViewById(R.id.sat_detail_more);
				detailDelete = findViewById(R.id.sat_detail_delete);
				break;

			default:
				detail = null;
				detailMore = null;
				detailDelete = null;
				break;
		}

		if (detail != null) {
			detail.setEnabled(true);
			detail.setOnClickListener(listener);
		}
		if (detailMore != null) {
			detailMore.setVisibility(View.GONE);
		}
		if (detailDelete != null) {
			detailDelete.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The view-mode counterpart of bindDayButtonsEdit: taps select the day instead of clearing it,
	 * the more marker is shown and delete hidden. Unlike the edit binding, it runs even when
	 * appState is null.
	 */
	private void bindDayButtonsView(int day) {
		final USBSchedulePage p = this;
		View.OnClickListener listener = v -> p.onDayClick(day, v);
		View detail;
		View detailMore;
		View detailDelete;

		switch (day) {
			case 0:
				detail = findViewById(R.id.sun_detail);
				detailMore = findViewById(R.id.sun_detail_more);
				detailDelete = findViewById(R.id.sun_detail_delete);
				break;

			case 1:
				detail = findViewById(R.id.mon_detail);
				detailMore = findViewById(R.id.mon_detail_more);
				detailDelete = findViewById(R.id.mon_detail_delete);
				break;

			case 2:
				detail = findViewById(R.id.tue_detail);
				detailMore = findViewById(R.id.tue_detail_more);
				detailDelete = findViewById(R.id.tue_detail_delete);
				break;

			case 3:
				detail = findViewById(R.id.wed_detail);
				detailMore = findViewById(R.id.wed_detail_more);
				detailDelete = findViewById(R.id.wed_detail_delete);
				break;

			case 4:
				detail = findViewById(R.id.thu_detail);
				detailMore = findViewById(R.id.thu_detail_more);
				detailDelete = findViewById(R.id.thu_detail_delete);
				break;

			case 5:
				detail = findViewById(R.id.fri_detail);
				detailMore = findViewById(R.id.fri_detail_more);
				detailDelete = findViewById(R.id.fri_detail_delete);
				break;

			case 6:
				detail = findViewById(R.id.sat_detail);
				detailMore = findViewById(R.id.sat_detail_more);
				detailDelete = findViewById(R.id.sat_detail_delete);
				break;

			default:
				detail = null;
				detailMore = null;
				detailDelete = null;
				break;
		}

		if (detail != null) {
			detail.setEnabled(true);
			detail.setOnClickListener(listener);
		}
		if (detailMore != null) {
			detailMore.setVisibility(View.VISIBLE);
		}
		if (detailDelete != null) {
			detailDelete.setVisibility(View.GONE);
		}
	}

	/**
	 * Only flips the mode and rebinds the rows; onSave updates the top-bar buttons.
	 */
	public void toggleMode() {
		// flip between view and edit mode
		mode = (mode == modeView) ? modeEdit : modeView;
		applyModeViews();
	}

	/**
	 * Fetches the schedule with cmd 36, using the shared AppState.usbScheduleConfig as the request
	 * object and creating it first if needed; the reply replaces that object in onDataReceived.
	 */
	public void requestSchedule() {
		if (appState == null) return;

		showWaitingByType(2);
		if (AppState.usbScheduleConfig == null) {
			AppState.usbScheduleConfig = new UsbScheduleConfig();
		}
		sendCustomCommand("get", AppState.usbScheduleConfig, 36);
	}

	/**
	 * Inflates the form into this page and wires the enable button. When appState is null the
	 * button gets no listener and scheduleOn keeps its value, false on first use, so every day
	 * starts covered.
	 */
	public void initLayout() {
		LayoutInflater.from(getContext()).inflate(R.layout.ic_schedule_main_form_15min, this, true);

		if (appState != null) {
			scheduleOn = isValueOne(AppState.deviceState.feature.usbPowerScheduleEnable);

			ImageButton switchBtn = (ImageButton) findViewById(R.id.schedule_enable);
			switchBtn.setImageResource(scheduleOn ? R.drawable.m_on : R.drawable.m_off);
			findViewById(R.id.schedule_layout).setVisibility(scheduleOn ? View.VISIBLE : View.GONE);

			findViewById(R.id.schedule_enable).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The flag flips first, because the payload and every UI update below read the
					// new value.
					setScheduleOn(USBSchedulePage.this, (!isScheduleOn(USBSchedulePage.this)));
					getUsbScheduleSwitch(USBSchedulePage.this).feature.scheduleEnable = boolToInt(isScheduleOn(USBSchedulePage.this));

					if (getDebugLog(USBSchedulePage.this)) {
						Log.e(getTag(USBSchedulePage.this), "nUSBScheduleEnable=" + getUsbScheduleSwitch(USBSchedulePage.this).feature.scheduleEnable);
					}

					// The device state changes only when the cmd 38 reply arrives, but the button,
					// covers and rows below switch immediately.
					sendCustomCommand("set", getUsbScheduleSwitch(USBSchedulePage.this), 38);

					showWaitingByType(1);

					ImageButton ib = (ImageButton) findViewById(R.id.schedule_enable);
					ib.setImageResource(isScheduleOn(USBSchedulePage.this) ? R.drawable.m_on : R.drawable.m_off);

					applyCoverStateOf(USBSchedulePage.this, isScheduleOn(USBSchedulePage.this));
					applyModeViewsOf(USBSchedulePage.this);

					findViewById(R.id.schedule_layout).setVisibility(isScheduleOn(USBSchedulePage.this) ? View.VISIBLE : View.GONE);
				}
			});
		}

		// Runs whether or not appState is set, so after inflation the day covers always match
		// scheduleOn.
		applyCoverState(scheduleOn);
	}

	/**
	 * Redraws everything from AppState.deviceState: rebinds the rows, rereads scheduleOn, updates
	 * the switch and the schedule area, covers the days, then asks each schedule bar to reload
	 * asynchronously. onDataReceived calls it after every handled reply.
	 */
	public void refreshSchedule() {
		if (debugLog) {
			Log.e(logTag, "updateScheduleList");
		}

		applyModeViews();

		if (appState != null) {
			scheduleOn = isValueOne(AppState.deviceState.feature.usbPowerScheduleEnable);
			if (debugLog) {
				Log.e(logTag, "mScheduleON=" + scheduleOn);
			}

			setSwitchState(scheduleOn, findViewById(R.id.schedule_enable));
			setViewVisible(scheduleOn, findViewById(R.id.schedule_layout));
		}

		setDayCover(scheduleOn,findViewById(R.id.mon_off_cover), findViewById(R.id.mon_txt));
		setDayCover(scheduleOn,findViewById(R.id.tue_off_cover), findViewById(R.id.tue_txt));
		setDayCover(scheduleOn,findViewById(R.id.wed_off_cover), findViewById(R.id.wed_txt));
		setDayCover(scheduleOn,findViewById(R.id.thu_off_cover), findViewById(R.id.thu_txt));
		setDayCover(scheduleOn,findViewById(R.id.fri_off_cover), findViewById(R.id.fri_txt));
		setDayCover(scheduleOn,findViewById(R.id.sat_off_cover), findViewById(R.id.sat_txt));
		setDayCover(scheduleOn,findViewById(R.id.sun_off_cover), findViewById(R.id.sun_txt));

		// Each bar is null-checked, so if one is not found the others still reload.
		ScheduleBarBy15min sbSch0 = (ScheduleBarBy15min) findViewById(R.id.sun_schedule_bar);
		ScheduleBarBy15min sbSch1 = (ScheduleBarBy15min) findViewById(R.id.mon_schedule_bar);
		ScheduleBarBy15min sbSch2 = (ScheduleBarBy15min) findViewById(R.id.thu_schedule_bar);
		ScheduleBarBy15min sbSch3 = (ScheduleBarBy15min) findViewById(R.id.wed_schedule_bar);
		ScheduleBarBy15min sbSch4 = (ScheduleBarBy15min) findViewById(R.id.tue_schedule_bar);
		ScheduleBarBy15min sbSch5 = (ScheduleBarBy15min) findViewById(R.id.fri_schedule_bar);
		ScheduleBarBy15min sbSch6 = (ScheduleBarBy15min) findViewById(R.id.sat_schedule_bar);

		if (sbSch0 != null) sbSch0.loadScheduleAsync();
		if (sbSch1 != null) sbSch1.loadScheduleAsync();
		if (sbSch2 != null) sbSch2.loadScheduleAsync();
		if (sbSch3 != null) sbSch3.loadScheduleAsync();
		if (sbSch4 != null) sbSch4.loadScheduleAsync();
		if (sbSch5 != null) sbSch5.loadScheduleAsync();
		if (sbSch6 != null) sbSch6.loadScheduleAsync();
	}

	/**
	 * Handles replies by command. 36 stores the fetched config and copies its enable flag and data
	 * into the device state; 37 and 38 copy what this page sent. Each handled reply hides the
	 * waiting indicator and redraws; any other command is ignored.
	 */
	@Override
	public void onDataReceived(int length, int cmd, byte[] responseData, int responseLength) {
		// Decodes only the first responseLength bytes, with the platform default charset.
		String xml = new String(responseData, 0, responseLength);

		if (cmd == 36) {
			if(debugLog) {
				Log.e(logTag, "GET USB_SCHEDULE DATA SUCCESS, USBSchedulePage");
			}
			hidePageWaiting();
			AppState.usbScheduleConfig = JsonUtils.parseCommand(xml, UsbScheduleConfig.class);
			// If the reply does not parse, AppState.usbScheduleConfig stays null and the page is
			// not redrawn, though the waiting indicator is already hidden; the next fetch
			// recreates the object.
			if(AppState.usbScheduleConfig == null)
				return;

			AppState.deviceState.feature.usbPowerScheduleEnable = AppState.usbScheduleConfig.feature.scheduleEnable;
			AppState.deviceState.feature.usbPowerScheduleData = AppState.usbScheduleConfig.feature.scheduleData;

			refreshSchedule();
		}
		else if(cmd == 37) {
			if(debugLog)
				Log.e(logTag, "SET USB_SCHEDULE DATA SUCCESS, USBSchedulePage");
			hidePageWaiting();

			// The reply body is not read; the data sent in usbScheduleData is taken as the
			// device's new schedule.
			AppState.deviceState.feature.usbPowerScheduleData = usbScheduleData.feature.scheduleData;
			refreshSchedule();
		}
		else if(cmd == 38) {
			if(debugLog)
				Log.e(logTag, "SET USB_SCHEDULE SWITCH SUCCESS");
			hidePageWaiting();

			// Likewise, the switch value that was sent becomes the new enable state.
			AppState.deviceState.feature.usbPowerScheduleEnable = usbScheduleSwitch.feature.scheduleEnable;
			refreshSchedule();
		}
	}

	public int getSelectedDay() {
		return selectedDay;
	}

	/**
	 * Leaving runs in this order: the left button is disabled, the back action is posted, and
	 * AppLog.currentPage is set to 5.
	 */
	@Override
	public void onPageLeave() {
		mainFrame.leftButton.setEnabled(false);
		setAction(getContext(), "action.back");
		AppLog.currentPage = 5;
	}

	@Override
	public void loadData() {
		sendCustomCgi();
	}

	/**
	 * sensorState is not used; every call gives the refresh and edit buttons the same style.
	 */
	@Override
	public void setBtnStyle(int sensorState) {
		styleButton(mainFrame.rightButton, R.drawable.m_top_refresh, 0, true);

		styleButton(mainFrame.editButton, R.drawable.m_top_edit, 0, true);
	}

	@Override
	public void setTitle() {
		mainFrame.titleText.setText(R.string.ic_setting_usb_power_control);
	}

	/**
	 * The right button does double duty. In edit mode it returns to view mode and restores the
	 * refresh icon and the left and edit buttons. In view mode it refetches like requestSchedule,
	 * but without the appState check.
	 */
	@Override
	public void onSave() {


		if (mode == modeEdit) {

			toggleMode();

			styleButton(mainFrame.rightButton, R.drawable.m_top_refresh, 0, true);
			mainFrame.leftButton.setVisibility(VISIBLE);
			mainFrame.editButton.setVisibility(VISIBLE);
		} else { // view mode: refresh


			showWaitingByType(2);
			if (AppState.usbScheduleConfig == null) {
				AppState.usbScheduleConfig = new UsbScheduleConfig();
			}
			sendCustomCommand("get", AppState.usbScheduleConfig, 36);
		}
	}

	/**
	 * The page index is recorded from the class name before the request, so it is set even when
	 * requestSchedule returns early.
	 */
	@Override
	public void updatePage() {
		AppLog.currentPage = getPageIndex(getClass().getSimpleName());
		requestSchedule();
	}
}
