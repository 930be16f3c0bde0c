/*
 * Builds one ListView of zone rows from three parallel resource arrays and hands it to
 * TimezoneAdapter. The page drives the host MainFragment's title and buttons. Only the right
 * button talks to the device, sending the chosen zone inside a full date-time set command.
 */
package com.garmetra.edilife.smartplug.page;

import android.view.View;
import android.widget.ListView;

import com.garmetra.edilife.R;

import java.util.ArrayList;
import java.util.List;

import app.cgi.ViewHelper;
import app.device.settings.DateTimeRequest;
import app.mainframe.MainFragment;
import app.state.DeviceState;
import app.state.Rule;
import app.timezone.TimezoneAdapter;

/**
 * List of the time zones of m_timezonelist_*, the plug's own marked. Saving sends the date and time
 * with the picked zone (job 5); MainFragment goes back once the settings are read again (job 54).
 */
public class TimeZonePage extends BasePage {

	private MainFragment host;
	private TimezoneAdapter adapter;

	public TimeZonePage(MainFragment host) {
		// The page itself is built on the application context, while the ListView and adapter use
		// the activity.
		super(host.getActivity().getApplicationContext());
		this.host = host;
		ListView listView = new ListView(host.getActivity());
		adapter = new TimezoneAdapter(host.getActivity(), loadZones());
		listView.setAdapter(adapter);
		addView(listView);
	}

	/**
	 * Rule holds the list position as start hour and the zone number as end hour; the zone at the
	 * plug's index (DeviceState.timezoneIndex) is the enabled one.
	 */
	private List<Rule> loadZones() {
		String[] gmt = getResources().getStringArray(R.array.m_timezonelist_gmt);
		String[] names = getResources().getStringArray(R.array.m_timezonelist_name);
		int[] numbers = getResources().getIntArray(R.array.m_timezonelist_number);
		List<Rule> zones = new ArrayList<Rule>();
		// names sets the row count, so gmt and numbers must be at least as long. A shorter one
		// throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < names.length; i++) {
			// The row whose index equals DeviceState's timezoneIndex is marked. If that index is
			// out of range, no row is marked.
			zones.add(new Rule(getResources().getString(R.string.gmt) + gmt[i] + " " + names[i], i, numbers[i], i == DeviceState.getInstance().timezoneIndex));
		}
		return zones;
	}

	@Override
	public void setBtnStyle(int style) {
		ViewHelper.updateButtonState(host.rightButton, R.drawable.sp_save, View.VISIBLE, style);
		// The edit button keeps whatever image it has and is only hidden.
		ViewHelper.updateButtonState(host.editButton, host.editButton.getImageResource(), View.GONE, style);
	}

	@Override
	public void setTitle() {
		ViewHelper.fadeOutAndSetResource(host.titleText, R.string.ic_setting_camera_date);
	}

	@Override
	public void refreshView() {
	}

	@Override
	public void onLeftButtonClick() {
		// Going back is left to whoever receives this broadcast.
		ViewHelper.sendBroadcastAction(getContext(), "com.garmetra.airbox.smartplug.mainframe.action.previous");
	}

	@Override
	public void onEditButtonClick() {
	}

	/**
	 * Nothing is sent until a zone other than the plug's is picked.
	 */
	@Override
	public void onRightButtonClick() {
		if (adapter.getSelectedPosition() < 0) return;
		DateTimeRequest dateTime = new DateTimeRequest();
		// The daylight-saving flag comes from the device config that the job chain last read.
		dateTime.populate(getContext(), ViewHelper.isOnValue(host.getJobChain().getDeviceConfig().datetime.daylightEnable));
		dateTime.datetime.tzMinute = adapter.getSelectedTimezoneNumber();
		dateTime.datetime.tzCity = adapter.getSelectedTimezoneName();
		// The device's reply decides what happens next. This page only sends the command.
		host.getUiController().runJob(5, host.getUiController().buildSetCommand(dateTime), 0);
	}
}
