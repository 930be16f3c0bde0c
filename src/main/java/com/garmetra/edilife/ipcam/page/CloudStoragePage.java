/*
 * Settings page for a camera's cloud storage: provider (none, Dropbox or Google), storage, cycle
 * recording, notifications, cycle day and status. loadSettings copies
 * AppState.cloudSettings.config into fields and populateViews writes those fields to the widgets;
 * handleCommand reruns loadSettings after each reply before redrawing. User changes flip a field
 * and send the full config as request 102; replies arrive in onDataReceived keyed by page id (100
 * reset, 101 account, 102 config, 103 status, 104 load, 105 logout), and most are posted to the UI
 * thread. While storage is enabled, a static Timer polls status with request 103 until a final
 * status code or the count limit stops it.
 */
package com.garmetra.edilife.ipcam.page;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmetra.edilife.R;
import com.garmetra.edilife.ipcam.cloud.CloudSpinner;
import com.garmetra.edilife.ipcam.widget.MyWheelView;
import com.garmetra.edilife.ipcam.widget.WheelPickerDialog;
import com.garmetra.sdk.LifeManager;

import java.util.Timer;
import java.util.TimerTask;

import app.ui.adapter.CloudStorageAdapter;

import app.model.AppLog;
import app.model.AppState;

import cloud.CloudAccount;
import cloud.CloudSettings;
import cloud.EmptyRequest;
import cloud.LogoutRequest;
import cloud.LoginData;
import cloud.StorageStatus;

import app.device.model.JsonUtils;

public class CloudStoragePage extends MyFrameLayout implements View.OnClickListener{
	public  CloudSpinner providerSpinner;
	/**
	 * Dialog layout inflated each time the cycle-day picker opens; onDayConfirm reads the wheel
	 * from it.
	 */
	private View timePickerView;

	/**
	 * Provider code: -1 none, 0 Dropbox, 1 Google, as mapped in populateViews and setLoggedIn.
	 */
	private int provider;
	/**
	 * Status code from the config, shown through setStatusView, where 0 to 7 map to texts and 7
	 * means disabled.
	 */
	private int statusCode;
	/**
	 * One-based cycle day from 1 to 30, while the picker wheel index is zero-based.
	 */
	private int cycleDay;

	private boolean cycleEnabled;
	private boolean storageEnabled;
	private boolean pushEnabled;

	private String storagePath;

	private TextView pathView;
	private TextView statusView;
	private TextView cycleDayView;
	private RelativeLayout cloudFrame;
	private LinearLayout notifyFrame;
	private LinearLayout cycleDayFrame;

	private Button logoutButton;

	private Context pageContext;
	private MainFrame mainFrame;
	/**
	 * Static, so one poll timer is shared by every instance; stopPolling cancels it and
	 * setAskCloudStatusTask replaces it.
	 */
	private static Timer pollTimer;
	private LifeManager lifeManager;
	/**
	 * Number of status polls since the last setAskCloudStatusTask, updated on the timer thread.
	 */
	private static int pollCount;

	public CloudStoragePage(MainFrame mainFrame, LifeManager lifeManager) {
		super(mainFrame.getContext());

		this.mainFrame = mainFrame;

		pageContext = mainFrame.getContext();
		this.lifeManager = lifeManager;

		init();
	}

	/**
	 * Fields are loaded before inflation because inflateViews ends in populateViews, which reads
	 * them.
	 */
	private void init(){
		loadSettings();
		inflateViews();
	}

	private void bindClickListeners(){
		// Only views that are found get the listener; each found view is cast to ImageButton.
		int[] pushIds = {R.id.storage_enable, R.id.Cloud_storage_push_button, R.id.Cloud_storage_cycle_enable_button};
		View pushView;

		for (int i = 0; i < 3; i++){
			pushView = (ImageButton) findViewById(pushIds[i]);
			if ( pushView != null ) pushView.setOnClickListener(this);
		}

		logoutButton.setOnClickListener(this);
		logoutButton.setFocusableInTouchMode(true);

		findViewById(R.id.Cloud_storage_cycle_day_txt).setOnClickListener(this);
	}

	/**
	 * Fills the hour wheel with 30 labels "01" to "30" and hides the minute wheel. day is a
	 * zero-based index: the caller passes cycleDay - 1, so cycle day 15 selects index 14 ("15"),
	 * and a negative value, as from cycle day 0, selects "01".
	 */
	private void setupDayPicker(final int day, final View parentView){
		MyWheelView picker;
		String[] days;

		if ( parentView == null ) return;
		picker = parentView.findViewById(R.id.ic_hour_pick);
		((MyWheelView) parentView.findViewById(R.id.ic_min_pick)).setVisibility(View.GONE);
		picker.setUnit("");

		days = new String[30];
		for (int i = 0; i < 30; i++){
			if (i < 9) {
				days[i] = "0" + (i + 1);
			} else {
				days[i] = i + 1 + "";
			}
		}
		picker.setAdapterList(days);
		picker.setCurrentItem(day < 0 ? 0 : day);
	}

	/**
	 * Each reload runs on the UI thread via post from onDataReceived; every one except the poll
	 * reload also hides the wait indicator shown when its request went out.
	 */
	private void reloadOnLoad(){
		handleCommand(104);
		hidePageWaiting();
	}

	private void reloadOnReset(){
		handleCommand(100);
		hidePageWaiting();
	}

	private void reloadOnSet(){
		handleCommand(101);
		hidePageWaiting();
	}

	private void reloadOnSetRetry(){
		handleCommand(101);
		hidePageWaiting();
	}

	/**
	 * Status polls show no wait indicator, so none is hidden here.
	 */
	private void reloadOnPoll(){
		handleCommand(103);
	}

	/**
	 * Opens the provider list only while "none" is selected, since the spinner ignores direct
	 * touches; with a provider chosen the click does nothing.
	 */
	private void onProviderClick(final View view){
		if (providerSpinner.getSelectedItemPosition() == 0){
			providerSpinner.performClick();
		}
	}

	/**
	 * Turns the chosen wheel index into a one-based day (index 14 gives 15), shows it and sends
	 * the full config with request 102.
	 */
	private void onDayConfirm(final DialogInterface dialog, final View view){
		cycleDay = ((MyWheelView)timePickerView.findViewById(R.id.ic_hour_pick)).getCurrentItem() + 1;
		cycleDayView.setText(cycleDay + "");
		sendRequest(102, new LoginData());
		dialog.cancel();
	}

	private static void onDayCancel(final DialogInterface dialog, final View view){
		dialog.cancel();
	}

	/**
	 * Bound when the dialog is shown, so both buttons act on the live dialog instance.
	 */
	private void bindDayDialog(final DialogInterface dialog){
		timePickerView.findViewById(R.id.ic_done).setOnClickListener(view -> onDayConfirm(dialog, view));
		timePickerView.findViewById(R.id.ic_cancel).setOnClickListener(view -> onDayCancel(dialog, view));
	}

	/**
	 * Does nothing when no timer exists; cancel plus purge drops pending runs and the field is
	 * cleared so a new timer can be started.
	 */
	private void stopPolling(){
		if (pollTimer != null){
			pollTimer.cancel();
			pollTimer.purge();
			pollTimer = null;
		}
	}

	/**
	 * Clears all WebView cookies, including any left by a provider sign-in page.
	 */
	private void clearCookies(){
		android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
		cookieManager.removeAllCookie();
	}

	/**
	 * Enabled storage restarts status polling; disabled storage stops it and shows the disabled
	 * text.
	 */
	private void updateStorageStatus(){
		if (storageEnabled){
			setAskCloudStatusTask();
		} else {
			stopPolling();
			setStatusView(7);
		}
	}

	/**
	 * Turning cycle off greys both dependent rows, disables their controls and forces notification
	 * off locally; the cleared flag only reaches the camera with the next 102 request.
	 */
	private void updateCycleUi(){
		if (cycleEnabled){
			notifyFrame.setBackgroundColor(getResources().getColor(android.R.color.white));
			cycleDayFrame.setBackgroundColor(getResources().getColor(android.R.color.white));
			findViewById(R.id.Cloud_storage_push_button).setEnabled(true);
			findViewById(R.id.Cloud_storage_cycle_day_txt).setEnabled(true);
		} else {
			notifyFrame.setBackgroundColor(getResources().getColor(R.color.bg_disable));
			cycleDayFrame.setBackgroundColor(getResources().getColor(R.color.bg_disable));
			findViewById(R.id.Cloud_storage_push_button).setEnabled(false);
			findViewById(R.id.Cloud_storage_cycle_day_txt).setEnabled(false);
			pushEnabled = false;
			setSwitchState(false, findViewById(R.id.Cloud_storage_push_button));
		}
	}

	/**
	 * Values outside 0 to 7 leave the current text unchanged.
	 */
	private void setStatusView(int status){
		if(status==0){
			statusView.setText(R.string.setting_cloud_status_none);
		}else if(status==1){
			statusView.setText(R.string.setting_cloud_status_login);
		}else if(status==2){
			statusView.setText(R.string.setting_cloud_status_token_error);
		}else if(status==3){
			statusView.setText(R.string.setting_cloud_status_fail);
		}else if(status==4){
			statusView.setText(R.string.setting_cloud_status_check);
		}else if(status==5){
			statusView.setText(R.string.setting_cloud_status_overload);
		}else if(status==6){
			statusView.setText(R.string.setting_cloud_status_folder_error);
		}else if(status==7){
			statusView.setText(R.string.ic_disable);
		}
	}

	public void inflateViews() {
		LayoutInflater.from(getContext()).inflate(R.layout.ic_cloudstorage_page, this, true);
		logoutButton         = findViewById(R.id.Cloud_storage_logout_button);
		notifyFrame          = findViewById(R.id.setting_cloud_cycle_notify_frame);
		cycleDayFrame        = findViewById(R.id.setting_cloud_cycle_day_frame);
		cycleDayView	     = findViewById(R.id.Cloud_storage_cycle_day);
		statusView           = findViewById(R.id.Cloud_storage_status_view);
		cloudFrame           = findViewById(R.id.cloud_frame);
		pathView             = findViewById(R.id.Cloud_storage_path_view);
		providerSpinner      = findViewById(R.id.spin_provider);

		bindClickListeners();
		populateViews();
	}

	/**
	 * Does nothing when no settings exist, so the fields keep their previous values; storage,
	 * cycle and notify are ints where 1 means on.
	 */
	public void loadSettings() {
		if (AppState.cloudSettings == null) return;

		CloudSettings.Config cSet = AppState.cloudSettings.config;

		provider       	= cSet.type;
		statusCode 	   	= cSet.status;
		storageEnabled 	= isValueOne(cSet.storage);
		cycleEnabled   	= isValueOne(AppState.cloudSettings.config.cycle);
		pushEnabled    	= isValueOne(AppState.cloudSettings.config.notify);
		cycleDay 	   	= AppState.cloudSettings.config.cycleDay;
		storagePath     = AppState.cloudSettings.config.path;
	}

	/*
	 * Builds and sends a cloud storage request to the camera.
	 */
	public void sendRequest(int pageID, Object object) {
		// The page id picks the request: 102 fills the passed LoginData from the switches and
		// mirrors them into AppState so a later loadSettings reads the same values; 101 stores the
		// account's provider type first; 100 and 103 pass their object unchanged. Only 101 and 102
		// show a wait indicator, and 103 is also called from the poll timer thread.
		switch (pageID) {
		case 102:
			LoginData loginData = (LoginData) object;
			
			loginData.data.storage = boolToInt(storageEnabled);    //storage
			loginData.data.cycle = boolToInt(cycleEnabled);       //cycle recording
			loginData.data.notify = boolToInt(pushEnabled);    //notify
			loginData.data.cycleDay = cycleDay;         //cycle day

			AppState.cloudSettings.config.storage = loginData.data.storage;   //storage
			AppState.cloudSettings.config.cycle = loginData.data.cycle;       //cycle recording
			AppState.cloudSettings.config.notify =loginData.data.notify;    //notify
			AppState.cloudSettings.config.cycleDay= loginData.data.cycleDay;         //cycle day
			
			sendCustomCommand("set", object, 102);
			showWaiting(null, this.pageContext.getResources().getString(R.string.m_waitting));
			break;	

		case 100:
			sendCustomCommand("set", object, 100);
			break;

		case 103:
			sendCustomCommand("get", object, 103);
			break;

		case 101:
			CloudAccount ca = (CloudAccount) object;
			AppState.cloudSettings.config.type = ca.data.type;
			sendCustomCommand("set", object, 101);
			showWaitingByType(1);
			break;

		default:
			break;
		}
	}

	@Override
	public void onDataReceived(int transactionID, int pageID, byte[] jsonBuffer, int dataLength) {
		// Decodes only the first dataLength bytes, using the platform default charset.
		String logString = new String(jsonBuffer,0,dataLength);

		// A reply that does not parse is dropped and the previous settings stay in place.
		if (pageID == 104){
			CloudSettings parsedSettings = JsonUtils.parseCommand(logString, CloudSettings.class);
			if( parsedSettings == null)
				return;
			AppState.cloudSettings = parsedSettings;
			
			 post(CloudStoragePage.this::reloadOnLoad);
		} else if (pageID==100){
			// A reset zeroes the switches, sets type -1 so the page shows no provider, and clears
			// status and path; cycleDay keeps its value.
			if (AppState.cloudSettings == null) {
				AppState.cloudSettings = new CloudSettings();
			} else {
				AppState.cloudSettings.config.cycle=0;
				AppState.cloudSettings.config.notify=0;
				AppState.cloudSettings.config.storage=0;
				AppState.cloudSettings.config.type=-1;
				AppState.cloudSettings.config.status=0;
				AppState.cloudSettings.config.path="";
			}
			
			post(CloudStoragePage.this::reloadOnReset);
		} else if (pageID==101){
			post(CloudStoragePage.this::reloadOnSet);
		} else if (pageID==102){
			post(CloudStoragePage.this::reloadOnSetRetry);
		} else if (pageID==103){
			StorageStatus status = JsonUtils.parseCommand(logString, StorageStatus.class);
			if( status == null)
				return;
			// Only the status is copied from the poll reply; the poll reload then redraws it.
			AppState.cloudSettings.config.status = status.data.status;
			
			post(CloudStoragePage.this::reloadOnPoll);
		} else if (pageID==105){
			//clean the page data
			EmptyRequest er = new EmptyRequest();
			// A logout reply is followed by reset request 100, whose own reply then clears the
			// local config.
			sendCustomCommand("set", er, 100);
		}
	}

	/**
	 * Reloads fields from AppState first, so the views reflect changes written by onDataReceived
	 * or sendRequest.
	 */
	public void handleCommand(int pageID) {
		loadSettings();

		switch (pageID) {
		case 100:
			clearCookies();
			populateViews();
			break;
		case 103:
			if (storageEnabled){
				setStatusView(statusCode);
			} else {
				setStatusView(7);
			}
			// Codes 1, 3, 5 and 6 end polling; 0, 2 and 4 keep it running until the count limit or
			// liveState stops it.
			if( statusCode==1 || statusCode==3 || statusCode==5  || statusCode==6)
				stopPolling();
			break;
		// No break: after the status text, 104 falls through to the full redraw in default, which
		// 101 and 102 also use.
		case 104:
			if (storageEnabled){
				setStatusView(statusCode);
			} else {
				setStatusView(7);
			}
		default:
			populateViews();
			break;
		}
	}

	@Override
	public void onClick(View view) {
		WheelPickerDialog wheelDialog;
		int timerId;

		timerId = view.getId();
		switch (timerId){
		// Storage is written into AppState at once, and updateStorageStatus starts or stops
		// polling before the new config is sent.
		case R.id.storage_enable:
			storageEnabled = !storageEnabled;
			AppState.cloudSettings.config.storage = boolToInt(storageEnabled);
			setSwitchState(storageEnabled, findViewById(view.getId()));
			updateStorageStatus();
			sendRequest(102, new LoginData());
			break;

		case R.id.Cloud_storage_push_button:
			pushEnabled = !pushEnabled;
			setSwitchState(pushEnabled,findViewById(R.id.Cloud_storage_push_button));
			sendRequest(102, new LoginData());
			break;

		case R.id.Cloud_storage_cycle_enable_button:
			cycleEnabled = !cycleEnabled;
			setSwitchState(cycleEnabled, findViewById(view.getId()));
			updateCycleUi();
			sendRequest(102,new LoginData());
			break;

		case R.id.Cloud_storage_cycle_day_txt:
			wheelDialog = new WheelPickerDialog(getContext(), R.style.ic_MyDialog, WheelPickerDialog.PickerMode.single_weel);
			timePickerView = LayoutInflater.from(getContext()).inflate(R.layout.ic_own_dialog_time_picker, null);
			// cycleDay is one-based, so 1 is subtracted to get the wheel index.
			setupDayPicker(cycleDay - 1, timePickerView);
			wheelDialog.setContentView(timePickerView, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			wheelDialog.setCanceledOnTouchOutside(true);
			wheelDialog.setCancelable(true);
			wheelDialog.setOnShowListener(this::bindDayDialog);
			wheelDialog.show();
			break;

		case R.id.Cloud_storage_logout_button:
			// Providers 0 and 1 send a LogoutRequest of the same type as "do" with id 105; with no
			// provider (-1) nothing is sent, though the wait indicator still appears.
			switch (provider){
			case 0:
				LogoutRequest logoutRequest1 = new LogoutRequest();
				logoutRequest1.data.type = 0;

				sendCustomCommand("do", logoutRequest1, 105);
				break;
			case 1:
				LogoutRequest logoutRequest2 = new LogoutRequest();
				logoutRequest2.data.type = 1;

				sendCustomCommand("do", logoutRequest2, 105);
				break;
			}
			showWaitingByType(1);
			break;
		}
	}

	@Override
	public void loadData(){
		sendCustomCgi();
	}

	@Override
	public void onPageLeave(){
		mainFrame.leftButton.setEnabled(false);
		this.setAction(getContext(), "action.back");
		AppLog.pageIndex = 5;
	}

	/**
	 * Replaces any running poll timer and restarts the count, so only one timer polls at a time.
	 */
	public void setAskCloudStatusTask(){
		stopPolling();

		pollCount = 0;

		pollTimer = new Timer();
		// The first poll runs 2000 ms after scheduling, then one runs every 1000 ms on the timer
		// thread. Polling stops after the 21st request (pollCount > 20) or when liveState is 2.
		pollTimer.schedule(new TimerTask(){
			@Override
			public void run(){
				pollCount = pollCount + 1;
				StorageStatus ss = new StorageStatus();
				sendRequest(103, ss);
				// stop after 20 polls or when the sample count reaches 2
				if (pollCount > 20 || AppState.liveState == 2)
					cancelPoll(CloudStoragePage.this);
			}
		}, 2000, 1000);
	}

	@Override
	public void setBtnStyle(int mode) {
		// Hides the right header button whatever mode is passed.
		mainFrame.rightButton.setVisibility(GONE);
	}

	/**
	 * Type 0 fills the Dropbox id and token and blanks the Google pair, and any other type does
	 * the reverse. Nothing is sent when isSend is false; a logged-out call with isSend sends reset
	 * 100.
	 */
	public void setLoggedIn(boolean isLogin, boolean isSend, String id, String token, int type){
		AppLog.log("GoogleDrive setLoggedIn=" + isLogin+",send="+isSend);

		if (isLogin){
			final CloudAccount account = new CloudAccount();

			if (type == 0) {
				account.data.type = type;
				account.data.dropboxId = id;
				account.data.dropboxToken = token;
				account.data.googleId = "";
				account.data.googleToken = "";
			} else {
				account.data.type = type;
				account.data.dropboxId = "";
				account.data.dropboxToken = "";
				account.data.googleId = id;
				account.data.googleToken = token;
			}

			if (isSend) sendRequest(101, account);
			return;
		}

		if (isSend) {
			sendRequest(100, new EmptyRequest());
		}
	}

	@Override
	public void setTitle() {
		mainFrame.titleText.setText(R.string.ic_setting_camera_cloud_storage);
	}

	@Override
	public void onSave() {
		// Saving resends the whole current config through request 102.
		sendRequest(102, new LoginData());
	}

	@Override
	public void updatePage() {
		AppLog.pageIndex = getPageIndex(getClass().getSimpleName());
		// An empty settings object is created when none exists so the 104 request has something to
		// send; a parsed reply replaces it.
		if (AppState.cloudSettings == null) AppState.cloudSettings = new CloudSettings();

		sendCustomCommand("get", AppState.cloudSettings, 104);
		showWaitingByType(2);
	}

	/**
	 * Builds a fresh three-entry adapter on each call: spinner position 0 is none, 1 is Dropbox
	 * (provider 0) and 2 is Google (provider 1). Any other provider value leaves the selection and
	 * the cloud frame as they were.
	 */
	private void populateViews(){
		String[] content = {
				getContext().getResources().getString(R.string.security_type_none),
				getContext().getResources().getString(R.string.setting_cloud_dropbox),
				getContext().getResources().getString(R.string.setting_cloud_google)
		};
		CloudStorageAdapter adapter = new CloudStorageAdapter(getContext(), content, this);

		providerSpinner.setAdapter(adapter);
		findViewById(R.id.layout_cloud_provider).setOnClickListener(view -> onProviderClick(view));
		switch (provider){
		case -1:
			providerSpinner.setSelection(0);
			cloudFrame.setVisibility(View.GONE);
			break;
		case 0:
			providerSpinner.setSelection(1);
			cloudFrame.setVisibility(View.VISIBLE);
			break;
		case 1:
			providerSpinner.setSelection(2);
			cloudFrame.setVisibility(View.VISIBLE);
			break;
		}

		// Switch states are drawn before updateStorageStatus and updateCycleUi, because turning
		// cycle off resets the push switch after it was drawn.
		setSwitchState(storageEnabled, findViewById(R.id.storage_enable));
		setSwitchState(cycleEnabled, findViewById(R.id.Cloud_storage_cycle_enable_button));
		setSwitchState(pushEnabled, findViewById(R.id.Cloud_storage_push_button));
		updateStorageStatus();
		updateCycleUi();
		// A null path keeps the previous text.
		if (storagePath != null) {
			pathView.setText(storagePath);
		}
		cycleDayView.setText(cycleDay + "");
	}

	/**
	 * Static entry the timer task uses to stop this page's polling.
	 */
	static void cancelPoll(CloudStoragePage cloudStoragePage){
		cloudStoragePage.stopPolling();
	}

	/**
	 * Reads the shared poll counter; setPollCount below overwrites it.
	 */
	static int getPollCount(){
		return pollCount;
	}

	static void setPollCount(int count){
		pollCount = count;
	}
}
