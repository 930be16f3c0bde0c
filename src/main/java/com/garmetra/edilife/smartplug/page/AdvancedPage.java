/*
 * Settings page view that inflates the advanced layout, handles taps on date/time, share, firmware
 * check, reset and help rows, and sends device commands through the host's UI controller.
 * loadDeviceInfo copies the update state, device labels and offered firmware version from the
 * DeviceState singleton and the host's job chain into fields, and refreshView and showUpdateDialog
 * call it before redrawing the update widgets from updateState. Confirmation dialogs report back
 * by tag through onDialogButtonClick, where "yesno" restarts and "RESET_DEFAULT" resets the
 * device. A status-poll runnable reposts itself on the page handler while the polling flag is set,
 * and stopPolling clears the flag and removes queued runs.
 */
package com.garmetra.edilife.smartplug.page;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.cgi.DialogFactory;
import app.cgi.ViewHelper;
import app.device.settings.ResetConfig;
import app.device.settings.RestartConfig;
import app.device.settings.StatusEnvelope;
import app.handler.WeakHandler;
import app.mainframe.ActionListener;
import app.mainframe.DialogButtonListener;
import app.mainframe.MainFragment;
import app.mainframe.PageContent;
import app.state.DeviceState;

import com.garmetra.edilife.R;
import com.garmetra.edilife.smartplug.HomeActivity;

import java.util.ArrayList;

public class AdvancedPage extends BasePage implements View.OnClickListener, 
																										  DialogButtonListener,
																										  ActionListener,
																										  PageContent, BasePage.PageCallbacks{
	/**
	 * updateState is copied from DeviceState.upgradeStatus, so these values follow that field;
	 * showUpdateDialog also handles 6 (download failed) and 7 (check failed).
	 */
	private final int idleState = 0;
	private final int updateAvailableState = 1;
	private final int upgradingState = 2;
	private final int checkingState = 3;
	/**
	 * Owning fragment; supplies the UI controller, job chain, fragment manager and the title and
	 * toolbar buttons.
	 */
	private MainFragment host;
	/**
	 * Activity context, used for inflation and strings, while the superclass receives the
	 * application context.
	 */
	private Context context;
	private String deviceName;
	private String deviceId;
	private String firmwareVersion;
	private PageHandler handler;
	private int updateState;
	private boolean polling;

	// Re-requests the device status every 15 seconds while polling is enabled
	private Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			// Checked on every run, so a run already in progress when stopPolling is called does
			// not post another.
			if (polling == false) return;
			StatusEnvelope statusEnvelope = new StatusEnvelope();
			String result = host.getUiController().buildGetCommand(statusEnvelope);
			// Same status request as checkFirmwareUpdate but sent under job id 58 instead of 57.
			host.getUiController().runJob(58, result, 1);
			handler.postDelayed(pollTask, 15000);
		}
	};
	
	private String getAPPVersion(){
		return "3.1.14";
	}
	
	/**
	 * setup runs here, so the layout and handler exist as soon as the constructor returns.
	 */
	public AdvancedPage(MainFragment host){
		super(host.getActivity().getApplicationContext());
		this.host = host;
		this.context = host.getActivity();
		setup();
	}
	
	private void setup(){
		// Created first because stopPolling and pollTask both use handler.
		handler = new PageHandler(this);
		loadDeviceInfo();
		initViews();
	}
	
	private void resetDevice(){
		// The reset field is set to 0 before the command is built, and the command is sent as job
		// 100 with the same final argument, 2, as the restart command.
		ResetConfig resetConfig = new ResetConfig();
		resetConfig.feature.reset = 0;
		String result = host.getUiController().buildDoCommand(resetConfig);
		host.getUiController().runJob(100, result, 2);
	}
	
	private void restartDevice(){
		RestartConfig restartConfig = new RestartConfig();
		String result = host.getUiController().buildDoCommand(restartConfig);
		host.getUiController().runJob(102, result, 2);
	}
	
	/**
	 * Only states 1 and 3 get their own branch; any other value, including upgradingState, 6 and
	 * 7, shows the check button and hides the notice and progress. The version label is set in
	 * every case from firmwareVersion, so loadDeviceInfo must run first; a null version shows as
	 * "(null)" through string concatenation.
	 */
	private void refreshUpdateViews(){
		if(updateState == updateAvailableState){
			findViewById(R.id.sp_advance_check_update_btn).setVisibility(View.INVISIBLE);
			findViewById(R.id.sp_advance_fw_new_notify).setVisibility(View.VISIBLE);
			findViewById(R.id.sp_advance_upgrade_progress).setVisibility(View.INVISIBLE);
			findViewById(R.id.sp_advance_upgrade_layout).setFocusableInTouchMode(true);
		}else if(updateState == checkingState){
			findViewById(R.id.sp_advance_check_update_btn).setVisibility(View.INVISIBLE);
			findViewById(R.id.sp_advance_fw_new_notify).setVisibility(View.INVISIBLE);
			findViewById(R.id.sp_advance_upgrade_progress).setVisibility(View.VISIBLE);
			// While a check is running the upgrade row cannot take focus, so it cannot be tapped
			// into a second check.
			findViewById(R.id.sp_advance_upgrade_layout).setFocusableInTouchMode(false);
		}else{
			findViewById(R.id.sp_advance_check_update_btn).setVisibility(View.VISIBLE);
			findViewById(R.id.sp_advance_fw_new_notify).setVisibility(View.INVISIBLE);
			findViewById(R.id.sp_advance_upgrade_progress).setVisibility(View.INVISIBLE);
			findViewById(R.id.sp_advance_upgrade_layout).setFocusableInTouchMode(true);
			findViewById(R.id.sp_advance_check_update_btn).setFocusableInTouchMode(true);
		}
		
		((TextView)findViewById(R.id.sp_advance_update_version)).setText(context.getString(R.string.ic_setting_check_latest_fw) + " (" + firmwareVersion + ")");
	}
	
	@Override
	public void onDialogConfirm(String tag) {
		if(tag.equals("ok")){
			// Only the "ok" tag sends result 99 back; other tags are ignored here.
			ViewHelper.sendBackResult(getContext(), 99);
		}
	}

	@Override
	public void onDialogButtonClick(String tag, Dialog dialog, int button) {
		// A positive click with an unrecognised tag leaves the dialog open, a negative click
		// always cancels it, and any other button is ignored.
		switch(button){
		case Dialog.BUTTON_POSITIVE:
			if(tag.equals("yesno")){
				restartDevice();
				dialog.cancel();
			}else if(tag.equals("ok")){
				dialog.cancel();
			}else if(tag.equals("RESET_DEFAULT")){
				resetDevice();
				dialog.cancel();
			}
			break;
		case Dialog.BUTTON_NEGATIVE:
			dialog.cancel();
			break;
		}
	}

	@Override
	public void onRightButtonClick() {
	}

	@Override
	public void onLeftButtonClick() {
		// Stops polling before navigating back, so no status requests stay scheduled after leaving
		// the page.
		stopPolling();
		ViewHelper.sendBroadcastAction(getContext(), "com.garmetra.airbox.smartplug.mainframe.action.previous");
	}

	@Override
	public void onDialogShow(String tag, Dialog dialog) {
	}

	@Override
	public void onEditButtonClick() {
	}

	@Override
	public void getData() {
		host.getUiController().requestAdvanceInfo();
	}
	
	@Override
	public void refreshView() {
		// Reloads the fields before redrawing, since refreshUpdateViews reads updateState and
		// firmwareVersion.
		loadDeviceInfo();
		refreshUpdateViews();
		invalidate();
	}
	
	public void checkFirmwareUpdate(){
		// Firmware checks are only possible over the LAN connection
		if(DeviceState.getInstance().getDevice() != null
		&& DeviceState.getInstance().getDevice().tunneltype.equals("LAN") == false){
			// Reached only when a device exists and its tunnel type is not "LAN"; with no device
			// the check request is sent anyway.
			DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.ic_sam_lan, host.getFragmentManager());
		}else{
			StatusEnvelope statusEnvelope = new StatusEnvelope();
			String result = host.getUiController().buildGetCommand(statusEnvelope);
			host.getUiController().runJob(57, result, 1);
		}
	}

	public void initViews(){
		// Attaches the inflated layout to this view, so the findViewById calls below search inside
		// it.
		LayoutInflater.from(context).inflate(R.layout.sp_advanced_page, this, true);
		
		//init view
		findViewById(R.id.sp_advance_check_update_btn).setVisibility(View.VISIBLE);
	
		findViewById(R.id.sp_advance_date_time).setOnClickListener(this);
		findViewById(R.id.sp_advance_date_time).setFocusableInTouchMode(true);
		findViewById(R.id.sp_advance_share).setOnClickListener(this);
		findViewById(R.id.sp_advance_share).setFocusableInTouchMode(true);
		findViewById(R.id.sp_advance_upgrade_layout).setOnClickListener(this);
		findViewById(R.id.sp_advance_check_update_btn).setOnClickListener(this);
		findViewById(R.id.sp_plug_settings_reset_button).setOnClickListener(this);
		findViewById(R.id.sp_plug_settings_reset_button).setFocusableInTouchMode(true);
		findViewById(R.id.sp_plug_settings_help_button).setOnClickListener(this);
		findViewById(R.id.sp_plug_settings_help_button).setFocusableInTouchMode(true);
	
	}
	@Override
	public void onClick(View v) {
		Intent intent;
		switch(v.getId()) {
			case R.id.sp_advance_share:
				ViewHelper.sendNextTarget(getContext(), 18);
				break;
			case R.id.sp_advance_date_time:
				ViewHelper.sendNextTarget(getContext(), 2);
				break;
			// The check button and the whole upgrade row both start the same firmware check.
			case R.id.sp_advance_check_update_btn:
				checkFirmwareUpdate();
				break;
			case R.id.sp_plug_settings_about_button:
				String strAppVersion = getResources().getString(R.string.app_version) + " " + getAPPVersion();
				
				String strDeviceModel = host.getResources().getString(R.string.m_device_name)+ " : " + DeviceState.getInstance().deviceLabel;
				
				String fwVersion = host.getJobChain().getDeviceConfig().basic.firmwareVersion;
				
				// A null or empty firmware version is shown as "---".
				String strFwVersion = host.getResources().getString(R.string.fw_version) + " " + (fwVersion==null||fwVersion.length()<1?"---":fwVersion);
				
				ArrayList<String> aboutList = new ArrayList<String>();
				aboutList.add(strAppVersion);
				aboutList.add(strDeviceModel);
				aboutList.add(strFwVersion);
				DialogFactory.showListDialog(null, R.string.app_name, aboutList, host.getFragmentManager());
				break;
			case R.id.sp_plug_settings_help_button:
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(Uri.parse("http://www.smartplug.example/SP-1101W_FAQ.html"));
				((HomeActivity)host.getActivity()).activityResultLauncher.launch(intent);
				break;
			case R.id.sp_plug_settings_reset_button:
				// Only shows the confirmation; the reset command is sent from onDialogButtonClick
				// when the positive button is pressed on the "RESET_DEFAULT" dialog.
				DialogFactory.showConfirmDialog(this, R.string.settings_reset, R.string.settings_reset_dialog, R.string.m_yes, R.string.m_no,
						"RESET_DEFAULT", host.getFragmentManager());
				break;
			case R.id.sp_advance_upgrade_layout:
				checkFirmwareUpdate();
				break;
		}
	}

	public void loadDeviceInfo(){
		// upgradeStatus drives the update state; see the state constants.
		updateState = DeviceState.getInstance().upgradeStatus;
		deviceName = DeviceState.getInstance().deviceLabel;
		deviceId = DeviceState.getInstance().deviceMac;
		// Version text shown by refreshUpdateViews, read from the job chain's device config
		// status.
		firmwareVersion = host.getJobChain().getDeviceConfig().status.upgradeFirmwareVersion;
	}
	
	public void stopPolling(){
		polling = false;
		handler.removeCallbacks(pollTask);
	}
	
	/**
	 * With auto false, states 1 and 3 show no dialog and only refresh the views; for example,
	 * state 1 with auto false just hides the check button and shows the new-firmware notice. State
	 * 2 never shows a dialog. The check button is made focusable again whatever the state.
	 */
	public void showUpdateDialog(boolean auto) {
		loadDeviceInfo();
		refreshUpdateViews();
		if(updateState == idleState){		
			DialogFactory.showMessageOnlyDialog(null, R.string.m_fw_upgrade_title, R.string.setting_already_update_latest_fw, host.getFragmentManager());
		}else if(updateState == updateAvailableState && auto == true){		
			DialogFactory.showYesNoDialog(this, R.string.m_fw_upgrade_title, R.string.m_fw_upgrade_msg, R.string.m_ok, R.string.cancel, host.getFragmentManager());
		}else if(updateState == checkingState && auto == true){		
			DialogFactory.showOkDialog(this, R.string.m_fw_upgrade_title, R.string.m_fw_upgrading, R.string.m_ok, host.getFragmentManager());
		}else if(updateState == 6){		
			DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.setting_download_latest_fw_fail, host.getFragmentManager());
		}else if(updateState == 7){		
			DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.setting_check_latest_fw_fail, host.getFragmentManager());
		}
		findViewById(R.id.sp_advance_check_update_btn).setFocusableInTouchMode(true);
	}

	@Override
	public void setBtnStyle(int focus) {
		// Hides the right button with a refresh icon and hides the edit button while keeping its
		// current image.
		ViewHelper.updateButtonState(host.rightButton, R.drawable.m_refresh, View.GONE, focus);
		ViewHelper.updateButtonState(host.editButton, host.editButton.getImageResource(), View.GONE, focus);
	}

	@Override
	public void setTitle() {
		ViewHelper.fadeOutAndSetResource(host.titleText, R.string.setting_advance);
	}
	
	/**
	 * Posts pollTask; handleMessage adds nothing to the base class behaviour.
	 */
	private static class PageHandler extends WeakHandler<AdvancedPage> {
		public PageHandler(AdvancedPage t) {
			super(t);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
}
