/*
 * Shows a smart plug's date and time settings and lets the user change them: the daylight-saving
 * switch, the GMT offset, the device clock, the city and, on the "SP-2110W" model only, a
 * nightlight switch and colour choice. The constructor runs init, which picks a 12 or 24 hour
 * format, then loadSettings copies values from DeviceState and the job chain's DeviceConfig into
 * fields, and then setupViews inflates the layout and shows them. Clicks change the fields and
 * send set commands through the host's UI controller with runJob (jobs 4, 5 and 6). The controls
 * that sent a request stay disabled until refreshView, refreshNightlight or setDstFailed enables
 * them again.
 */
package com.garmetra.edilife.smartplug.page;

import android.content.Context;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetra.edilife.R;
import com.garmetra.edilife.smartplug.widget.MyImageButton;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import feature.NightlightResponse;
import app.mainframe.MainFragment;
import app.device.settings.DateTimeRequest;
import app.device.settings.DaylightRequest;
import app.device.settings.DeviceConfig;
import app.state.DeviceState;
import app.state.Log2;
import app.cgi.ViewHelper;

public class DateTimePage extends BasePage implements View.OnClickListener {

	// Configutation items
	private boolean dst;
	/**
	 * Holds the DST value from before the last switch press; saveDst writes this value into
	 * DeviceConfig.
	 */
	private boolean dstPending;
	/**
	 * Copied from DeviceState; a negative value means no timezone is known, and other values index
	 * R.array.m_timezonelist_gmt.
	 */
	private int timezoneIndex;
	private String gmtOffsetText;
	/**
	 * Starts as the 12-hour format; init replaces it only when the system "time_12_24" setting is
	 * present.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy/MM/dd hh:mm aa");
	/**
	 * Device clock in milliseconds; 0 means no time has been loaded, and setupViews then leaves
	 * the time text alone.
	 */
	private long timestamp = 0;
	private String cityName;
	private long lastUpdateMillis;
	private boolean nightlightOn;
	/**
	 * One of "r", "g" or "b" after loadSettings, which maps a config value of "0" to "g".
	 */
	private String nightlightColor;

	/**
	 * The field initializer gets the base view's context, and the constructor then replaces it
	 * with the host's context.
	 */
	private Context context = getContext();
	private ImageButton dstSwitch;
	private TextView gmtText;
	private TextView timeText;
	private TextView timeZoneText;
	private TextView locationText;
	private LinearLayout nightlightSwitchLayout;
	private LinearLayout nightlightColorLayout;
	private MainFragment host;

	/**
	 * The base view gets the application context, but context is set to the host's context before
	 * init, so setupViews inflates the layout with the host's context.
	 */
	public DateTimePage(MainFragment host) {
		super(host.getActivity().getApplicationContext());
		this.host = host;
		this.context = host.getContext();
		init();
	}

	/**
	 * Gives the selected swatch its own colour and the other two white; a value other than "r",
	 * "g" or "b" leaves all three unchanged.
	 */
	private void applyNightlightColor() {
		if (nightlightColor.equals("r")) {
			findViewById(R.id.sp_advance_nightlight_red).setBackgroundColor(
					getResources().getColor(R.color.color_red));
			findViewById(R.id.sp_advance_nightlight_green)
					.setBackgroundColor(
							getResources().getColor(R.color.color_white));
			findViewById(R.id.sp_advance_nightlight_blue).setBackgroundColor(
					getResources().getColor(R.color.color_white));
		} else if (nightlightColor.equals("g")) {
			findViewById(R.id.sp_advance_nightlight_red)
					.setBackgroundColor(
							getResources().getColor(R.color.color_white));
			findViewById(R.id.sp_advance_nightlight_green)
					.setBackgroundColor(
							getResources().getColor(R.color.color_green));
			findViewById(R.id.sp_advance_nightlight_blue).setBackgroundColor(
					getResources().getColor(R.color.color_white));
		} else if (nightlightColor.equals("b")) {
			findViewById(R.id.sp_advance_nightlight_red).setBackgroundColor(
					getResources().getColor(R.color.color_white));
			findViewById(R.id.sp_advance_nightlight_green).setBackgroundColor(
					getResources().getColor(R.color.color_white));
			findViewById(R.id.sp_advance_nightlight_blue).setBackgroundColor(
					getResources().getColor(R.color.color_blue));
		}
	}

	/**
	 * Packs the current on/off flag (as an int) and colour into a NightlightResponse, turns it
	 * into a set command and runs it as job 6; the nightlight buttons stay disabled until
	 * refreshNightlight.
	 */
	private void sendNightlightSetting() {
		NightlightResponse nightlight = new NightlightResponse();

		nightlight.feature.enable = ViewHelper.booleanToInt(nightlightOn);
		nightlight.feature.color = nightlightColor;

		String cmd = host.getUiController().buildSetCommand(nightlight);
		host.getUiController()
				.runJob(6, cmd, 0);
	}

	/**
	 * With no "time_12_24" setting (null), the 12-hour default from the field initializer is kept.
	 * loadSettings must run before setupViews, because setupViews shows dst, gmtOffsetText and
	 * timestamp.
	 */
	private void init() {
		String timeMode = Settings.System.getString(
				context.getContentResolver(), "time_12_24");
		if (timeMode != null) {
			if (timeMode.equals("24")) {
				dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			} else {
				dateFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm aa");
			}
		}

		loadSettings();
		setupViews();
	}

	/**
	 * Disables all four nightlight controls together so that no second request is sent while one
	 * is pending.
	 */
	private void setNightlightButtonsEnabled(Boolean enable) {
		findViewById(R.id.sp_advance_nightlight_switch).setEnabled(enable);
		findViewById(R.id.sp_advance_nightlight_red).setEnabled(enable);
		findViewById(R.id.sp_advance_nightlight_green).setEnabled(enable);
		findViewById(R.id.sp_advance_nightlight_blue).setEnabled(enable);
	}

	private void setNightlightColorVisible(int visibility) {
		nightlightColorLayout.setVisibility(visibility);
	}

	@Override
	public void onEditButtonClick() {
	}

	@Override
	public void onLeftButtonClick() {
		ViewHelper.sendBroadcastAction(getContext(),
				"com.garmetra.airbox.smartplug.mainframe.action.previous");
	}

	@Override
	public void onRightButtonClick() {
		finishPage();
	}

	/**
	 * Reloads the fields from the config and redraws them, and re-enables the DST switch that
	 * onClick disabled; the nightlight part is refreshed only for "SP-2110W".
	 */
	@Override
	public void refreshView() {
		loadSettings();
		ViewHelper.setPowerButtonImage(dst, findViewById(R.id.sp_advance_daylight_switch));
		TextView gmtOffsetText = (TextView) findViewById(R.id.sp_advance_system_time_gmt);
		gmtOffsetText.setText(this.gmtOffsetText);
		locationText.setText(cityName);
		timeZoneText.setText(this.gmtOffsetText);
		timeText.setText(dateFormat.format(new Date(timestamp)));
		findViewById(R.id.sp_advance_daylight_switch).setEnabled(true);
		if (DeviceState.getInstance().deviceModel.equals("SP-2110W")){
			refreshNightlight();
		}
		invalidate();
	}

	/**
	 * Called from the right button; it asks the controller for the advance info again.
	 */
	public void finishPage() {
		host.getUiController().requestAdvanceInfo();
	}

	public void setupViews() {
		LayoutInflater.from(context).inflate(R.layout.sp_date_time_page, this,
				true);

		dstSwitch = (ImageButton) findViewById(R.id.sp_advance_daylight_switch);
		if (dst) {
			dstSwitch.setImageResource(R.drawable.m_on);
		} else {
			dstSwitch.setImageResource(R.drawable.m_off);
		}
		gmtText = (TextView) findViewById(R.id.sp_advance_system_time_gmt);
		timeText = (TextView) findViewById(R.id.sp_advance_system_time);
		timeZoneText = (TextView) findViewById(R.id.sp_advance_system_time_zone);
		locationText = (TextView) findViewById(R.id.sp_advance_system_location);
		nightlightSwitchLayout = (LinearLayout) findViewById(R.id.sp_advance_nightlight_switch_layout);
		nightlightColorLayout = (LinearLayout) findViewById(R.id.sp_advance_nightlight_color_layout);
		gmtText.setText(gmtOffsetText);
		if (timestamp > 0)
			timeText.setText(dateFormat.format(timestamp));
		dstSwitch.setOnClickListener(this);
		findViewById(R.id.sp_advance_timezone).setOnClickListener(this);
		findViewById(R.id.sp_advance_sync_time).setOnClickListener(this);

		findViewById(R.id.sp_advance_sync_time).setFocusableInTouchMode(true);
		// Other models never get click listeners on the nightlight views, so those cases in
		// onClick are reached only on this model.
		if (DeviceState.getInstance().deviceModel.equals("SP-2110W")){ // if support nightlight.
			nightlightSwitchLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.sp_advance_nightlight_switch_divide_line)
					.setVisibility(View.VISIBLE);
			findViewById(R.id.sp_advance_nightlight_switch).setOnClickListener(
					this);
			findViewById(R.id.sp_advance_nightlight_red).setOnClickListener(
					this);
			findViewById(R.id.sp_advance_nightlight_green).setOnClickListener(
					this);
			findViewById(R.id.sp_advance_nightlight_blue).setOnClickListener(
					this);
		}
	}

	/**
	 * Builds gmtOffsetText from the timezone list by putting a colon after the first three
	 * characters of the entry; for example an entry "+0530" gives the gmt string followed by
	 * "+05:30". Entries shorter than three characters would make substring throw.
	 */
	public void loadSettings() {
		// Copies the index into the field and tests it in the same step; a negative index gives
		// "GMT ----" without reading the array.
		if ((timezoneIndex = DeviceState.getInstance().timezoneIndex) < 0) {
			gmtOffsetText = "GMT ----";
		} else {
			String[] timezoneArray = getResources().getStringArray(
					R.array.m_timezonelist_gmt);
			gmtOffsetText = getResources().getString(R.string.gmt);

			// An index past the end of the array shows " ----" after the gmt string instead of
			// throwing.
			if (timezoneIndex < timezoneArray.length && timezoneIndex >= 0) {
				gmtOffsetText += timezoneArray[timezoneIndex].substring(0, 3)
						+ ":"
						+ timezoneArray[timezoneIndex].substring(3,
								timezoneArray[timezoneIndex].length());
			} else {
				gmtOffsetText += " ----";
			}
		}
		dst = ViewHelper.isOnValue(host.getJobChain().getDeviceConfig().datetime.daylightEnable);

		// If the device sent no system time, timestamp keeps its previous value.
		if (host.getJobChain().getDeviceConfig().status.systemTime != null)
			timestamp = ViewHelper.parseDateToMillis(host.getJobChain().getDeviceConfig().status.systemTime);
		lastUpdateMillis = System.currentTimeMillis();
		cityName = host.getJobChain().getDeviceConfig().datetime.tzCity;
		nightlightOn = ViewHelper.isOnValue(host.getJobChain().getDeviceConfig().feature.nightlightEnable);
		nightlightColor = host.getJobChain().getDeviceConfig().feature.nightlightColor;

		// a color of "0" is shown as green
		if (this.nightlightColor != null && this.nightlightColor.equals("0"))
			this.nightlightColor = "g";

	}

	public void saveDst() {
		host.getJobChain().getDeviceConfig().datetime.daylightEnable = ViewHelper.booleanToInt(dstPending);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		// The icon shows R.drawable.m_onoff while the request is pending. The request carries the
		// new status together with the config's tzMinute and tzCity, and buildSignature runs only
		// after those fields are set.
		case R.id.sp_advance_daylight_switch:
			findViewById(R.id.sp_advance_daylight_switch).setEnabled(false);
			// dstPending takes the old value and dst becomes its inverse. The switch stays
			// disabled until refreshView or setDstFailed enables it again.
			dst = !(dstPending = dst);
			ImageView dstIcon = (ImageView) v;
			dstIcon.setImageResource(R.drawable.m_onoff);
			DaylightRequest daylight = new DaylightRequest();
			daylight.body.status = ViewHelper.booleanToInt(dst);
			daylight.body.primaryMode = host.getJobChain().getDeviceConfig().datetime.tzMinute;
			daylight.body.secondaryMode = host.getJobChain().getDeviceConfig().datetime.tzCity;
			daylight.body.signature = daylight.buildSignature();
			String content = host.getUiController().buildSetCommand(daylight);
			host.getUiController().runJob(4, content, 0);
			break;
		// Each colour button disables the nightlight controls, stores its colour letter and sends
		// the setting right away.
		case R.id.sp_advance_nightlight_blue:
			setNightlightButtonsEnabled(Boolean.FALSE);
			nightlightColor = "b";
			sendNightlightSetting();
			break;
		case R.id.sp_advance_nightlight_green:
			setNightlightButtonsEnabled(Boolean.FALSE);
			nightlightColor = "g";
			sendNightlightSetting();
			break;
		case R.id.sp_advance_nightlight_red:
			setNightlightButtonsEnabled(Boolean.FALSE);
			nightlightColor = "r";
			sendNightlightSetting();
			break;
		case R.id.sp_advance_nightlight_switch:
			setNightlightButtonsEnabled(Boolean.FALSE);
			// Flips the nightlight state; the colour row is shown or hidden only later, in
			// refreshNightlight.
			nightlightOn ^= true;
			sendNightlightSetting();
			break;
		// Sets dst from whether the phone's default timezone is in daylight time now, updates the
		// switch image, and sends a DateTimeRequest filled from the phone (job 5).
		case R.id.sp_advance_sync_time: {
			boolean isInDaylight = ViewHelper.isInDaylightTime(Calendar.getInstance().getTimeZone());
			dst = isInDaylight;
			ViewHelper.setPowerButtonImage(isInDaylight,
					findViewById(R.id.sp_advance_daylight_switch));
			Log2.log(null, "error", ", city : " + cityName + " & "
					+ ViewHelper.getDefaultTimeZoneName() + ", DST : " + isInDaylight
					+ " & " + dst);
			DateTimeRequest dateTime = new DateTimeRequest();
			dateTime.populate(getContext(), dst);
			String syncContent = host.getUiController().buildSetCommand(dateTime);
			host.getUiController().runJob(5, syncContent, 0);
			break;
		}
		case R.id.sp_advance_timezone:
			// Sends navigation target 16, which leads to the timezone selection.
			ViewHelper.sendNextTarget(getContext(), 16);
			break;
		default:
			break;
		}
	}

	/**
	 * Re-enables the nightlight controls and writes the local state into DeviceConfig, so that the
	 * next loadSettings reads the values the user picked. The colour row is visible only while the
	 * light is on.
	 */
	public void refreshNightlight() {
		
		setNightlightButtonsEnabled(true);
		ViewHelper.setPowerButtonImage(nightlightOn, findViewById(R.id.sp_advance_nightlight_switch));
		DeviceConfig devCfg = host.getJobChain().getDeviceConfig();
		devCfg.feature.nightlightEnable = ViewHelper.booleanToInt(nightlightOn);
		devCfg.feature.nightlightColor = nightlightColor;
		if (nightlightOn) {
			setNightlightColorVisible(View.VISIBLE);
			applyNightlightColor();
		} else {
			setNightlightColorVisible(View.GONE);
		}
	}

	/**
	 * The right button gets the refresh image; the edit button keeps its current image.
	 */
	@Override
	public void setBtnStyle(int style) {
		MyImageButton cancelBtn = host.rightButton;
		ViewHelper.updateButtonState(cancelBtn, R.drawable.m_refresh, 0, style);
		MyImageButton backBtn = host.editButton;
		ViewHelper.updateButtonState(backBtn, backBtn.getImageResource(), 8, style);
	}

	/**
	 * onClick changed dst before the device answered, so a failure restores dst from DeviceConfig,
	 * redraws the switch and enables it again.
	 */
	public void setDstFailed() {
		findViewById(R.id.sp_advance_daylight_switch).setEnabled(true);
		dst = ViewHelper.isOnValue(host.getJobChain().getDeviceConfig().datetime.daylightEnable);
		ViewHelper.setPowerButtonImage(dst, findViewById(R.id.sp_advance_daylight_switch));

	}

	@Override
	public void setTitle() {
		ViewHelper.fadeOutAndSetResource(host.titleText,
				R.string.ic_setting_camera_date);
	}
}
