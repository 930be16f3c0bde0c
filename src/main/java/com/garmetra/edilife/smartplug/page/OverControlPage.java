/*
 * Lets the user edit the over-current and over-power limits of a smart plug. The stored limits are
 * read from the job chain's power settings. Each edit is clamped to a ceiling chosen by device
 * model and by the settings' produceCountryCode. The save button parses both fields and, when both
 * are at least 1, updates the cached settings and sends a set command through the UI controller.
 */
package com.garmetra.edilife.smartplug.page;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import app.cgi.DialogFactory;
import app.cgi.ViewHelper;
import app.mainframe.MainFragment;
import app.device.settings.OverLimitConfig;
import app.state.DeviceState;

import com.garmetra.edilife.R;

import java.math.BigDecimal;

public class OverControlPage extends BasePage implements TextWatcher {

	private EditText ampereEdit;
	private EditText wattEdit;
	private MainFragment mainFragment;
	/**
	 * BigDecimal built from the stored doubles, so 12.5 shows as "12.5" and 10.0 shows as "10".
	 */
	private BigDecimal ampereLimit;
	private BigDecimal wattLimit;

	private int maxAmpere;
	private int maxWatt;

	public OverControlPage(MainFragment mainFragment) {
		super(mainFragment.getActivity().getApplicationContext());
		this.mainFragment = mainFragment;
		initialize();
	}

	private void initialize() {
		loadLimits();
		setupViews();
	}

	public void setupViews() {
		getContext();
		// Inflates with the fragment's context and not the application context passed to the base
		// class.
		LayoutInflater.from(this.mainFragment.getContext()).inflate(R.layout.sp_over_control, this, true);

		ampereEdit = (EditText) findViewById(R.id.sp_budget_over_a_txt);
		wattEdit = (EditText) findViewById(R.id.sp_budget_over_w_txt);

		ampereEdit.setText("" + ampereLimit);
		wattEdit.setText("" + wattLimit);

		// Added after the initial setText calls, so only later text changes are checked.
		ampereEdit.addTextChangedListener(this);
		wattEdit.addTextChangedListener(this);
	}

	@Override
	public void setBtnStyle(int color) {
		ViewHelper.updateButtonState(mainFragment.leftButton, R.drawable.m_back, View.VISIBLE, color);
		ViewHelper.updateButtonState(mainFragment.rightButton, R.drawable.sp_save, View.VISIBLE, color);
		ViewHelper.updateButtonState(mainFragment.editButton, mainFragment.editButton.getImageResource(), View.GONE, color);
	}

	@Override
	public void setTitle() {
		ViewHelper.fadeOutAndSetResource(mainFragment.titleText, R.string.sp_settings_over_control);
	}

	@Override
	public void refreshView() {
		loadLimits();
		if (ampereEdit != null) {
			// Fires afterTextChanged, so a stored limit above the ceiling is clamped at once and a
			// dialog is shown.
			ampereEdit.setText("" + ampereLimit);
		}
		if (wattEdit != null) {
			wattEdit.setText("" + wattLimit);
		}
	}

	@Override
	public void onEditButtonClick() {
	}

	@Override
	public void onLeftButtonClick() {
		ViewHelper.sendBroadcastAction(getContext(), "com.garmetra.airbox.smartplug.mainframe.action.previous");
	}

	@Override
	public void onRightButtonClick() {
		saveLimits();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Clamp the edited value to the plug's maximum and tell the user
		if (s == ampereEdit.getEditableText()) {
			float current = 0;
			try {
				// Empty or non-numeric text leaves current at 0, so no clamp happens.
				current = Float.parseFloat(ampereEdit.getText().toString());
			} catch (NullPointerException | NumberFormatException exception) {  }
			if (current > maxAmpere) {
				// This setText calls afterTextChanged again, but the new value equals the maximum
				// and is not greater, so it stops there.
				ampereEdit.setText("" + maxAmpere);
				DialogFactory.showStringDialog(null, R.string.dialog_setup_failed_title, mainFragment.getResources().getString(R.string.sp_value_over_max) + " : " + maxAmpere, mainFragment.getFragmentManager());
			}
		} else if (s == wattEdit.getEditableText()) {
			float current = 0;
			try {
				current = Float.parseFloat(wattEdit.getText().toString());
			} catch (NullPointerException | NumberFormatException exception) {  }
			if (current > maxWatt) {
				wattEdit.setText("" + maxWatt);
				DialogFactory.showStringDialog(null, R.string.dialog_setup_failed_title, mainFragment.getResources().getString(R.string.sp_value_over_max) + " : " + maxWatt, mainFragment.getFragmentManager());
			}
		}
	}

	public void loadLimits() {
		ampereLimit = new BigDecimal(mainFragment.getJobChain().getPowerSettings().events.overAmpUpperLimit);
		wattLimit = new BigDecimal(mainFragment.getJobChain().getPowerSettings().events.overWattUpperLimit);
		int plugThreshold = mainFragment.getJobChain().getPowerSettings().basic.produceCountryCode;

		// For that model, code 0 or 1 gives 10 A and 1200 W, and any other code gives 10 A and
		// 2300 W.
		if (DeviceState.getInstance().deviceModel.equals("SP-2110W")) {
			if (plugThreshold == 0 || plugThreshold == 1) {
				maxAmpere = 10;
				maxWatt = 1200;
			} else {
				maxAmpere = 10;
				maxWatt = 2300;
			}
		} else {
			// Other models: code 3 gives 13 A and 3120 W, and codes not listed fall back to the
			// same 15 A and 1800 W as code 1.
			switch (plugThreshold) {
			case 1:
				maxAmpere = 15;
				maxWatt = 1800;
				break;
			case 4:
				maxAmpere = 10;
				maxWatt = 2400;
				break;
			case 3:
				maxAmpere = 13;
				maxWatt = 3120;
				break;
			case 2:
				maxAmpere = 16;
				maxWatt = 3680;
				break;
			default:
				maxAmpere = 15;
				maxWatt = 1800;
				break;
			}
		}
	}

	public void saveLimits() {
		try {
			if (ampereEdit != null) {
				// If the watt text fails to parse after this succeeds, ampereLimit keeps the new
				// value and wattLimit keeps the old one.
				ampereLimit = new BigDecimal(ampereEdit.getText().toString());
			}
			if (wattEdit != null) {
				wattLimit = new BigDecimal(wattEdit.getText().toString());
			}
		} catch (NumberFormatException exception) {
			return;
		}
		// Checks intValue, which truncates: 0.5 A gives 0, so nothing is sent or cached.
		if (ampereLimit.intValue() > 0 && wattLimit.intValue() > 0) {
			OverLimitConfig config = new OverLimitConfig();
			config.events.overAmpUpperLimit = ampereLimit.doubleValue();
			config.events.overWattUpperLimit = wattLimit.doubleValue();

			// The cached settings are updated before the command is sent, so loadLimits shows the
			// new values even if the device has not answered.
			mainFragment.getJobChain().getPowerSettings().events.overAmpUpperLimit = ampereLimit.doubleValue();
			mainFragment.getJobChain().getPowerSettings().events.overWattUpperLimit = wattLimit.doubleValue();

			String Config = mainFragment.getUiController().buildSetCommand(config);
			mainFragment.getUiController().runJob(9, Config, 0);
		}
	}

}
