/*
 * Shows a smart plug's live current and power readings and lets the user switch the plug on and
 * off. Power state and model are read from the shared DeviceState singleton, while readings come
 * from the fragment's job chain. Each refreshView reloads that state, animates the new readings in
 * and asks the fragment to schedule the next update. A power toggle publishes a set command at
 * once and keeps the previous state, so saveState can roll it back and setSwitchDone can redraw
 * the switch afterwards.
 */
package com.garmetra.edilife.smartplug.page;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.cgi.ViewHelper;
import app.mainframe.MainFragment;
import app.device.settings.FeatureSwitchConfig;
import app.state.DeviceState;

import com.garmetra.edilife.R;
import com.garmetra.edilife.smartplug.widget.MeterChart;

/**
 * A page hosted by MainFragment, whose shared title and toolbar buttons it restyles and whose
 * update scheduling, UI controller and job chain it uses.
 */
public class MeterPage extends BasePage implements View.OnClickListener {

	private ImageView plugLevelImage;
	private TextView ampereText;
	private TextView wattText;
	private MeterChart meterChart;
	private MainFragment mainFragment;
	private Context context;

	/**
	 * Latest readings; the animation listeners read these fields when each animation ends, not
	 * when it starts.
	 */
	private float ampere;
	private float watt;
	private String model;
	private boolean powerOn;
	/**
	 * Set only by a power toggle; before any toggle it is false, so saveState would then write the
	 * value booleanToInt gives for false.
	 */
	private boolean previousPowerOn;
	private boolean hasLoaded = false;

	/**
	 * The base class gets the application context, but inflation uses the activity kept in
	 * context.
	 */
	public MeterPage(MainFragment mainFragment) {
		super(mainFragment.getActivity().getApplicationContext());
		this.mainFragment = mainFragment;
		this.context = this.mainFragment.getActivity();
		initialize();
	}

	private void initialize() {
		// Must run before setupViews, which reads model and powerOn; a null model would throw at
		// equalsIgnoreCase.
		loadState();
		setupViews();
	}

	public void setupViews() {
		LayoutInflater.from(context).inflate(R.layout.sp_home_page, this, true);

		ampereText = (TextView) findViewById(R.id.sp_home_info_txt_a);
		wattText = (TextView) findViewById(R.id.sp_home_info_txt_w);
		plugLevelImage = (ImageView) findViewById(R.id.sp_home_power_level);

		ViewHelper.setPowerButtonImage(powerOn, findViewById(R.id.sp_home_power_switch));
		findViewById(R.id.sp_home_power_switch).setOnClickListener(this);
		findViewById(R.id.sp_home_info_button).setOnClickListener(this);
		findViewById(R.id.sp_home_usage_button).setOnClickListener(this);
		findViewById(R.id.sp_home_schedule_button).setOnClickListener(this);
		// The switch stays unclickable until refreshView has reloaded state and enables it.
		findViewById(R.id.sp_home_power_switch).setClickable(false);

		// This model has no usage view
		if (model.equalsIgnoreCase("SP-2110W")) {
			findViewById(R.id.sp_home_usage_button).setVisibility(View.GONE);
		}

		// The chart is built in code and added to the inflated root; animateValues feeds it the
		// unrounded ampere value.
		meterChart = new MeterChart(context);
		((RelativeLayout) findViewById(R.id.sp_meter_root)).addView(meterChart);
	}

	@Override
	public void setBtnStyle(int color) {
		// Shows back and settings buttons, and hides the edit and switch buttons that other pages
		// may have shown.
		ViewHelper.updateButtonState(mainFragment.leftButton, R.drawable.m_back, View.VISIBLE, color);
		ViewHelper.updateButtonState(mainFragment.rightButton, R.drawable.m_top_setting, View.VISIBLE, color);
		ViewHelper.updateButtonState(mainFragment.editButton, mainFragment.editButton.getImageResource(), View.GONE, color);
		mainFragment.switchButton.setVisibility(View.GONE);
	}

	@Override
	public void setTitle() {
		ViewHelper.fadeOutAndSetString(mainFragment.titleText, DeviceState.getInstance().deviceLabel);
	}

	@Override
	public void refreshView() {
		// Reload before animating so the readings and switch image follow the latest powerSwitch.
		loadState();
		animateValues();
		findViewById(R.id.sp_home_power_switch).setEnabled(true);
		findViewById(R.id.sp_home_power_switch).setClickable(true);
		// The power toggle, the schedule button and onRightButtonClick all cancel this update.
		mainFragment.scheduleUpdate(5000);
	}

	@Override
	public void onEditButtonClick() {
	}

	@Override
	public void onLeftButtonClick() {
		ViewHelper.sendBackResult(context, Activity.RESULT_OK);
	}

	@Override
	public void onRightButtonClick() {
		// Cancels the update that refreshView scheduled before moving on to target 8.
		mainFragment.cancelUpdateTask();
		ViewHelper.sendNextTarget(context, 8);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sp_home_power_switch:
			// Stays disabled until setSwitchDone or refreshView enables it again, so a second tap
			// cannot publish while a toggle is pending.
			findViewById(R.id.sp_home_power_switch).setEnabled(false);
			mainFragment.cancelUpdateTask();
			// saveState writes this back to powerSwitch to undo the toggle.
			previousPowerOn = powerOn;
			powerOn = !powerOn;
			// Both branches are the same: the new state is published and written to powerSwitch
			// before the device answers.
			if (powerOn) {
				// A config with only powerSwitch set, turned into a command string by the UI
				// controller.
				FeatureSwitchConfig config = new FeatureSwitchConfig();
				config.feature.powerSwitch = ViewHelper.booleanToInt(powerOn);
				String Config = mainFragment.getUiController().buildSetCommand(config);
				mainFragment.getUiController().runJob(1, Config, 3);
				DeviceState.getInstance().powerSwitch = ViewHelper.booleanToInt(powerOn);
			} else {
				FeatureSwitchConfig config = new FeatureSwitchConfig();
				config.feature.powerSwitch = ViewHelper.booleanToInt(powerOn);
				String Config = mainFragment.getUiController().buildSetCommand(config);
				mainFragment.getUiController().runJob(1, Config, 3);
				DeviceState.getInstance().powerSwitch = ViewHelper.booleanToInt(powerOn);
			}

			// Redraws from the local flag, which already holds the new state before any answer
			// arrives.
			ViewHelper.setPowerButtonImage(powerOn, findViewById(R.id.sp_home_power_switch));
			break;
		case R.id.sp_home_info_button:
			ViewHelper.sendNextTarget(context, 5);
			break;
		case R.id.sp_home_schedule_button:
			mainFragment.cancelUpdateTask();
			ViewHelper.sendNextTarget(context, 12);
			break;
		case R.id.sp_home_usage_button:
			// Sends a broadcast action with this page's context and does not navigate itself.
			ViewHelper.sendBroadcastAction(context, "com.garmetra.edilife.smartplug.homeactivity.callback.action.orientation.landscape");
			break;
		default:
			break;
		}
	}

	private void animateValues() {
		AnimationSet animationSet1;
		AnimationSet animationSet2;
		Animation fadeOutToLow1;
		Animation fadeOutToLow2;
		Animation translate1;
		Animation translate2;

		ampere = 0.0f;
		watt = 0.0f;
		// powerOn is re-read here, so readings are taken only while powerSwitch says on; otherwise
		// both values show 0.
		powerOn = ViewHelper.isOnValue(DeviceState.getInstance().powerSwitch);
		// A nextToggle value below -1 sends the user to target 9; the readings are still animated
		// afterwards.
		if (DeviceState.getInstance().nextToggle < -1) ViewHelper.sendNextTarget(context, 9);

		if (powerOn) {
			ampere = (float) mainFragment.getJobChain().getPowerConfig().status.currentAmpere;
			watt = (float) mainFragment.getJobChain().getPowerConfig().status.currentWatt;
		}

		if (plugLevelImage != null) {
			// Fades the plug image to transparent over 300 ms and swaps it at the end; with no
			// fill-after set, the view shows again at full opacity with the new image.
			Animation disableAnimation = new AlphaAnimation(1, 0);
			disableAnimation.setDuration(300);
			disableAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Plug colour follows the current load in ampere
					if (ampere < 6) plugLevelImage.setImageResource(R.drawable.sp_plug_green);
					else if (ampere < 12) plugLevelImage.setImageResource(R.drawable.sp_plug_yellow);
					else plugLevelImage.setImageResource(R.drawable.sp_plug_orange);
				}
			});

			plugLevelImage.startAnimation(disableAnimation);
		}

		animationSet1 = new AnimationSet(true);
		// Integer arithmetic: a 45 px tall text slides down 45*2/3 = 30 px while fading to 30%
		// opacity.
		translate1 = new TranslateAnimation(0, 0, 0, ampereText.getHeight() * 2 / 3);
		fadeOutToLow1 = new AlphaAnimation(1, 0.3f);
		fadeOutToLow1.setDuration(300);
		translate1.setDuration(300);
		animationSet1.addAnimation(fadeOutToLow1);
		animationSet1.addAnimation(translate1);
		animationSet1.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				float oldAmpere = ampere;
				// Rounds to one decimal place: 3.456 becomes Math.round(34.56) = 35, shown as
				// "3.5".
				String newAmpere = String.valueOf(Math.round(oldAmpere * 10) / 10f);
				ampereText.setText(newAmpere);
				meterChart.setValue(oldAmpere);
			}
		});

		ampereText.startAnimation(animationSet1);
		animationSet2 = new AnimationSet(true);
		translate2 = new TranslateAnimation(0, 0, 0, wattText.getHeight() * 2 / 3);
		fadeOutToLow2 = fadeOutToLow1;
		fadeOutToLow2.setDuration(300);
		translate2.setDuration(300);
		animationSet2.addAnimation(fadeOutToLow2);
		animationSet2.addAnimation(translate2);
		animationSet2.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				float oldWatt = watt;
				String newWatt = String.valueOf(Math.round(oldWatt * 10) / 10f);
				// From 100 W up the decimal is dropped by truncation: 123.7 shows "123", while
				// 57.86 shows "57.9".
				if (oldWatt >= 100.0f) newWatt = String.valueOf((int) (oldWatt));
				wattText.setText(newWatt);
			}
		});

		wattText.startAnimation(animationSet2);
		ViewHelper.setPowerButtonImage(powerOn, findViewById(R.id.sp_home_power_switch));
	}

	/**
	 * The model is taken from deviceModel.
	 */
	public void loadState() {
		// Any value that ViewHelper.isOnValue rejects counts as off.
		powerOn = ViewHelper.isOnValue(DeviceState.getInstance().powerSwitch);
		model = DeviceState.getInstance().deviceModel;
	}

	// Restores the power state from before the last toggle
	public void saveState() {
		DeviceState.getInstance().powerSwitch = ViewHelper.booleanToInt(previousPowerOn);
	}

	/**
	 * Redraws from powerSwitch, so a rollback by saveState shows on the switch.
	 */
	public void setSwitchDone() {
		// Only re-enables the switch; it stays clickable from the earlier refreshView.
		findViewById(R.id.sp_home_power_switch).setEnabled(true);
		loadState();
		ViewHelper.setPowerButtonImage(powerOn, findViewById(R.id.sp_home_power_switch));
	}
}
