/*
 * Drives an Android view that walks the phone through setting up a device over the device's own
 * Wi-Fi access point. It joins the device network, shows a device snapshot on a SurfaceView, lists
 * the Wi-Fi networks the device reports, and sends a series of configuration commands through
 * LifeManager. Each command method first raises the shared state field to its own step, never
 * lowering it. It then checks isConnectedToDevWifi and either sends JSON built by JsonUtils or
 * starts a background join through connectWifiIfNeeded. Joining uses a network request with a
 * callback on Android Q and later and a blocking WifiManager loop before Q, restoreWifiAsync
 * undoes the join, and the connecting and restoring flags keep these background threads from
 * overlapping while progress reaches other screens through local broadcasts with fixed action
 * names.
 */
package com.garmetra.edilife.main.page;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmetra.edilife.R;
import com.garmetra.edilife.common.db.DatabaseManager;
import com.garmetra.sdk.LifeManager;

import java.util.Iterator;
import java.util.List;

import app.model.AppLog;

import app.base.adapter.BaseListAdapter;
import app.device.model.ApModeConfig;
import app.device.model.CgiRequest;
import app.device.model.ConnectByIpParams;
import app.device.model.CredentialsRequest;
import app.device.model.DeviceConfig;
import app.device.model.DeviceIdRequest;
import app.device.model.DeviceInfo2;
import app.device.model.JsonUtils;
import app.device.model.LoginRequest;
import app.device.model.NetworkSurveyResponse;
import app.device.model.TimeResponse;
import app.device.model.WifiConfig;
import app.device.model.WifiSettingsResponse;

import app.device.store.DeviceInfo;

import util.WifiUtils;

public class APMode_ScanPage extends FrameLayout implements SurfaceHolder.Callback {

	/**
	 * Step codes in ascending order. The command methods compare against them so state only moves
	 * forward, while setState and setDefault can set any value.
	 */
	public final int STATE_IDLE = 0x00;
	public final int STATE_WIFI_LOST = 0x01;
	public final int STATE_WIFI_READY = 0x02;
	public final int STATE_SEARCH = 0x03;
	public final int STATE_CONNECT_IP = 0x04;
	public final int STATE_LOGIN = 0x05;
	public final int STATE_NETWORK_SET = 0x06;
	public final int STATE_SYSTEM_SET = 0x07;
	public final int STATE_DEVICE_SET = 0x08;
	public final int STATE_WIRELESS_SET = 0x09;
	public final int STATE_DEVICE_GET = 0x0A;
	public final int STATE_SECURITY_SET = 0x0B;
	public final int STATE_DONE = 0x0C;

	private WifiManager wifiManager;

	private ConnectivityManager connectivityManager;

	/**
	 * Request made by requestWifiNetwork. unregisterWifiCallback always sets this field to null,
	 * whichever callback it was given.
	 */
	private ConnectivityManager.NetworkCallback wifiCallback;

	/**
	 * Connection info captured in the constructor, before any switch to the device network. The
	 * pre-Q restoreWifi uses its SSID to rejoin the phone's earlier network.
	 */
	private WifiInfo wifiInfo;

	private SurfaceView surfaceView;

	private ImageButton refreshButton;

	private ListView surveyList;

	private SurveyAdapter surveyAdapter;

	private LifeManager lifeManager;

	private String devName = null;

	private String devUserName = null;

	private String devPassword = null;

	private String devUid = null;

	private String devVendor = null;

	/**
	 * Holds twelve F characters until setLoginData or setDevMacAddr replaces it; setDefault sets
	 * it to null instead.
	 */
	private String devMacAddr = "FFFFFFFFFFFF";

	/**
	 * SSID of the device access point. While it is null, isConnectedToDevWifi adopts whatever SSID
	 * the phone is on.
	 */
	private String devSsid = null;

	private String devIpAddr = null;

	private int devProtocolVer = 0;

	private int devPort = 0;

	private DeviceInfo2 tunnelInfo;

	private int state;

	private int result = 100;

	private int searchTime;

	/**
	 * True while a join attempt runs. connectWifiIfNeeded refuses to start another,
	 * restoreWifiAsync clears it, and the pre-Q wait and reconnect loops stop once it turns false.
	 */
	private boolean connecting = false;

	/**
	 * True while restoreWifi or restoreWifi29 runs. It blocks connectWifiIfNeeded and a second
	 * restoreWifiAsync.
	 */
	private boolean restoring = false;

	private int offsetX;

	private int offsetY;

	private float scale = 1;

	/**
	 * Built once by computeScale from the first bitmap drawn, then reused for every later frame,
	 * so a frame of another size is drawn with the same scale and offset.
	 */
	private Matrix drawMatrix = null;

	private int surfaceWidth;

	private int surfaceHeight;

	/**
	 * Survey row chosen in goNextStep; getSeledData reads the adapter entry at this position.
	 */
	private int selectedIndex;

	private int devType;

	private DeviceConfig loginData;

	private Handler handler;

	private Runnable timeoutTask;

	/**
	 * Set by the Q+ callback when a link change shows the phone on the device SSID, and reset at
	 * the start of each connectWifi29.
	 */
	private boolean wifi29Success = false;

	public APMode_ScanPage(Context context) {
		super(context);

		// Created without a looper argument, so it uses the constructing thread's looper, and
		// timeoutTask runs on that thread.
		handler = new Handler();
		// Posted with a two-minute delay by connectWifi29. If neither onLinkPropertiesChanged nor
		// onUnavailable removes it first, the attempt is treated as lost and the phone's Wi-Fi is
		// restored.
		timeoutTask = new Runnable() {
			@Override
			public void run() {
				Log.d("AP Mode", "connect2DeviceWifiAboveAPI29 timeout -->");
				setState(STATE_WIFI_LOST);
				restoreWifiAsync();

			}
		};

		this.lifeManager = LifeManager.getInstance();
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifiInfo = wifiManager.getConnectionInfo();

		state = STATE_IDLE;

		LayoutInflater.from(context).inflate(R.layout.m_ap_mode_scan_page, this, true);

		this.surfaceView = (SurfaceView) findViewById(R.id.m_ap_mode_add_dev_view);

		this.refreshButton = (ImageButton) findViewById(R.id.m_ap_mode_add_dev_refresh);
		// Asks LifeManager for a new device snapshot. getSnapshotFail shows this button, and
		// drawFrame swaps it back for the surface once a frame arrives.
		this.refreshButton.setOnClickListener((View v) -> this.onRefreshClick(v));

		this.surveyList = (ListView) findViewById(R.id.m_ap_mode_add_dev_lsv_survey);
		this.surveyAdapter = new SurveyAdapter(context);
		this.surveyList.setAdapter(surveyAdapter);
		// A tap records the row position and broadcasts the next-step action;
		// setDeviceFromSelection later reads the entry back by that position.
		this.surveyList.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
			this.onSurveyItemClick(parent, view, position, id);
		});

	}

	/**
	 * Q+ entry point used by the thread that connectWifiIfNeeded starts. Passing false marks the
	 * attempt as connecting, so the callback broadcasts when the link comes up.
	 */
	private void connectWifi29Async() {
		connectWifi29(false);
	}

	private ConnectivityManager.NetworkCallback networkCallback;

	/**
	 * Synchronized so two threads cannot build and register the shared networkCallback at once.
	 * With showWaitAbove false the connecting flag drives the broadcast; with true the callback is
	 * rebuilt and its own waitAbove copy drives it instead. On Q and later with Wi-Fi on, it
	 * requests a Wi-Fi network whose SSID is devSsid and arms the two-minute timeout. Before Q
	 * with Wi-Fi on, it does nothing. With Wi-Fi off, it shows the Wi-Fi-disabled message on the
	 * UI thread and ends the attempt.
	 */
	private synchronized void connectWifi29(boolean showWaitAbove) {
		if (!showWaitAbove) {
			connecting = true;
		}
		wifi29Success = false;
		if (showWaitAbove) {
			networkCallback = null;
		}
		if (wifiManager.isWifiEnabled()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				AppLog.e(" reconnect api29 to dev wifi " + devSsid);
				ConnectivityManager mgrConn = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

				NoOpTask.execute();
				WifiNetworkSpecifier.Builder builder = WifiSpecifierFactory.create();
				builder.setSsid(devSsid);
				WifiNetworkSpecifier specifier = builder.build();
				NetworkRequest.Builder b = new NetworkRequest.Builder();
				b.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
				// Removing the internet capability lets the request match the device access point,
				// which need not offer internet access.
				b.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
				b.setNetworkSpecifier(specifier);
				NetworkRequest request = b.build();

				if (mgrConn != null) {
					// A callback left from an earlier call is reused. restoreWifi29 and a
					// showWaitAbove call set the field to null, so a fresh callback is built.
					if (networkCallback == null) {
						networkCallback = new ConnectivityManager.NetworkCallback() {
							// Each callback keeps its own copy, so one showWaitAbove request
							// broadcasts once regardless of the shared connecting flag.
							boolean waitAbove = showWaitAbove;

							@Override
							public void onAvailable(@NonNull Network network) {
								AppLog.e("requestNetwork onAvailable=" + (network == null ? "null" : network.toString()));
								super.onAvailable(network);
							}

							@Override
							public void onLinkPropertiesChanged(@NonNull Network network, @NonNull LinkProperties linkProperties) {
								super.onLinkPropertiesChanged(network, linkProperties);
								// Every link change re-checks the SSID. Only a match with devSsid
								// binds the process to this network, which sends the app's sockets
								// over the device network.
								wifi29Success = isConnectedToDevWifi();
								AppLog.e("requestNetwork onLinkPropertiesChanged=" + (network == null ? "null" : network.toString())
										+ ",bWifi29Success=" + wifi29Success + ",m_bWiFiConnect=" + connecting + "showWaitAbove=" + waitAbove);
								if (wifi29Success) {
									connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
									bindNetwork(network);
								}

								// The connect broadcast goes out at most once per attempt, because
								// both flags are cleared after sending; later link changes only
								// refresh the binding. It is sent even when the SSID check failed.
								if (connecting || waitAbove) {
									Intent intent = new Intent();
									intent.setAction("com.garmetra.edilife.mainframe.callback.action.wifi.connect");
									if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
										intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
										intent.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
									}
									LocalBroadcastManager localBroadcast = LocalBroadcastManager.getInstance(getContext());
									localBroadcast.sendBroadcast(intent);
									connecting = false;
									waitAbove = false;
								}
								// Any link change, matching or not, cancels the two-minute
								// timeout.
								handler.removeCallbacks(timeoutTask);
							}

							@Override
							public void onUnavailable() {
								// Reached when the request cannot be met. The attempt ends in the
								// lost state and the phone's own Wi-Fi is restored.
								AppLog.e("requestNetwork onUnavailable");
								super.onUnavailable();
								handler.removeCallbacks(timeoutTask);
								connecting = false;
								setState(STATE_WIFI_LOST);
								restoreWifiAsync();
							}
						};
					}

					AppLog.e("requestNetwork Api29");
					// A reused callback may still be registered from an earlier request.
					try {
						mgrConn.unregisterNetworkCallback(networkCallback);
					} catch (IllegalArgumentException e) {
						// Not registered, nothing to release.
					}
					mgrConn.requestNetwork(request, networkCallback);
					// The timeout counts from registration. It is removed by the callback or by
					// resetConnection.
					handler.postDelayed(timeoutTask, 120000);
				} else {
					Log.e("APMode", "connect2DevicceWifi29  mgrConn is null");
				}
			}
		} else {
			// The message has to be shown on the UI thread, so it is posted. The attempt then ends
			// through resetConnection.
			post(() -> openWifiSettings());
			resetConnection();
			Log.e("APMode", "WiFi is Disable");
		}
	}

	/**
	 * Ends an attempt by cancelling the pending timeout, marking the state lost and starting
	 * restoreWifi on a new thread, unless a restore is already running.
	 */
	private void resetConnection() {
		handler.removeCallbacks(timeoutTask);
		setState(STATE_WIFI_LOST);
		this.restoreWifiAsync();
	}

	/**
	 * Routes all of this process's sockets through the given network. connectivityManager must
	 * already be set; the callback and requestWifiNetwork set it before calling.
	 */
	private boolean bindNetwork(Network network) {
		return connectivityManager.bindProcessToNetwork(network);
	}

	/**
	 * Fits the bitmap to the surface by height whenever the heights differ; otherwise it fits by
	 * width when the widths differ, and otherwise keeps the previous scale. It then centers the
	 * image. For a 200x100 bitmap on a 400x300 surface, scale is 3.0, giving a 600x300 image;
	 * offsetX is (400-600)/2 = -100 and offsetY is 0, so the sides are cropped evenly.
	 */
	private void computeScale(Bitmap bitmap) {
		this.surfaceWidth = this.surfaceView.getWidth();
		this.surfaceHeight = this.surfaceView.getHeight();

		int height = bitmap.getHeight();
		int width = bitmap.getWidth();
		if (height > surfaceHeight || surfaceHeight > height) {
			this.scale = (float) (surfaceHeight / (height * 1.0));
		} else if (width > surfaceWidth || surfaceWidth > width) {
			this.scale = (float) (surfaceWidth / (width * 1.0));
		}

		this.offsetX = (int) (surfaceWidth - (bitmap.getWidth() * scale)) / 2;
		this.offsetY = (int) (surfaceHeight - (bitmap.getHeight() * scale)) / 2;

		this.drawMatrix = new Matrix();
		drawMatrix.setScale(scale, scale);
		drawMatrix.postTranslate(offsetX, offsetY);
	}

	/**
	 * List adapter for the Wi-Fi networks the device reports, plus one extra row for a hidden
	 * network at the end.
	 */
	private class SurveyAdapter extends BaseListAdapter<NetworkSurveyResponse.WifiSurveyEntry> {

		private Context context;

		SurveyAdapter(Context context) {
			this.context = context;
		}

		/**
		 * Replaces the contents with each entry whose SSID is non-empty, then appends the
		 * hidden-network row. That row's signal of -1 hides the signal icon and its NONE
		 * encryption hides the lock icon in updateSurveyItem.
		 */
		private void refreshList(List surveys) {
			if (this.getCount() > 0) {
				this.clearItems();
			}
			for (int i = 0; i < surveys.size(); i++) {
				if (((NetworkSurveyResponse.WifiSurveyEntry) surveys.get(i)).ssid.length() > 0) {
					this.addItem((NetworkSurveyResponse.WifiSurveyEntry) surveys.get(i));
				}
			}
			NetworkSurveyResponse response = new NetworkSurveyResponse();
			NetworkSurveyResponse.WifiSurveyEntry hidden = response.new WifiSurveyEntry();
			hidden.ssid = getResources().getString(R.string.m_connect_hidden_ssid);
			hidden.encryption = "NONE";
			hidden.signal = -1;
			hidden.channel = -1;
			this.addItem(hidden);
		}

		/**
		 * A null list leaves the current rows as they are. The refresh is posted to the view's
		 * thread because updateSurveyItem returns without drawing when called off the main thread.
		 */
		public void updateList(List<NetworkSurveyResponse.WifiSurveyEntry> surveys) {
			if (surveys == null) {
				return;
			}
			APMode_ScanPage.this.post(() -> refreshList(surveys));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are inflated once and then recycled. Only a newly inflated row gets the holder
			// and the fade-in animation.
			if (convertView == null) {
				convertView = LayoutInflater.from(this.context).inflate(R.layout.m_ap_mode_scan_page_survey_item, null);
				SurveyViewHolder holder = new SurveyViewHolder();
				holder.nameText = (TextView) convertView.findViewById(R.id.m_ap_mode_add_dev_item_txt_ssid);
				holder.securityIcon = (ImageView) convertView.findViewById(R.id.m_ap_mode_add_dev_item_img_security);
				holder.signalIcon = (ImageView) convertView.findViewById(R.id.m_ap_mode_add_dev_item_img_signal);
				convertView.setTag(holder);
				Animation anim = AnimationUtils.loadAnimation(convertView.getContext(), R.anim.m_fade_in);
				convertView.startAnimation(anim);
			}
			updateSurveyItem(position, convertView, this.getItem(position));

			return convertView;
		}

	}


	/**
	 * Blocking join for releases before Q, run on the thread that connectWifiIfNeeded starts. It
	 * allows 10 s for Wi-Fi to turn on, 25 s for each connectivity poll and 50 s overall, counted
	 * from entry. The overall limit is checked only after each poll, so one round of 2 s plus up
	 * to 25 s can run past it. Clearing connecting from another thread, as restoreWifiAsync does,
	 * stops the enable wait and the reconnect loop at their next check.
	 */
	private void connectLegacyWifi() {
		AppLog.e("-----------------------> connect2DeviceWiFi SDK_INT="+android.os.Build.VERSION.SDK_INT);
		connecting = true;
		long timeoutTotal = 50 * 1000;
		long timeoutIP = 25 * 1000;
		long timeout = 10 * 1000;
		long timeNow = System.currentTimeMillis();
		boolean networkConnected = false;

		// If the phone is already on the device SSID, it skips straight to the final broadcast.
		if (!isConnectedToDevWifi()) {
			if (!wifiManager.isWifiEnabled()) {
				wifiManager.setWifiEnabled(true);
				while (connecting && !wifiManager.isWifiEnabled()) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					if ((timeNow + timeout) < System.currentTimeMillis())
						break;
				}
			}

			if (wifiManager.isWifiEnabled()) {
				WifiConfiguration config = null;

				// Adds an open-network entry for devSsid, wrapping the SSID in quotes unless it
				// already starts and ends with one. devSsid must be non-null and non-empty here,
				// since substring(0, 1) reads its first character.
				if (connecting) {
					WifiConfiguration wifiConfig = new WifiConfiguration();
					if ((devSsid.substring(0, 1).equals("\"")) && devSsid.substring(devSsid.length() - 1).equals("\"")) {
						wifiConfig.SSID = devSsid;
					} else {
						wifiConfig.SSID = "\"" + devSsid + "\"";
					}
					wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

					wifiManager.addNetwork(wifiConfig);
					wifiManager.saveConfiguration();
				}

				// Looks up a saved configuration matching devSsid, bare or quoted, to get its
				// networkId. Only configurations without key management match, so a secured
				// profile with the same SSID is ignored.
				List<WifiConfiguration> configedList = wifiManager.getConfiguredNetworks();
				if (configedList != null && configedList.size() > 0) {
					Iterator<WifiConfiguration> itTest = configedList.iterator();
					while (itTest.hasNext() && connecting) {
						WifiConfiguration existingConfig = itTest.next();

						if ((existingConfig.SSID != null)
								&& (existingConfig.SSID.equalsIgnoreCase(devSsid)
								|| existingConfig.SSID.equalsIgnoreCase("\"" + devSsid + "\""))
								&& (existingConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE))) {
							config = existingConfig;
							break;
						}
					}
				}

				if (config != null) {
					// Reconnect until the device network is up or the overall timeout has passed
					while (connecting) {
						// Each round drops the current link and forces the device network, then
						// waits 2 s before polling.
						wifiManager.disconnect();
						wifiManager.enableNetwork(config.networkId, true);
						AppLog.e("-----------------------> reconnect ");
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						ConnectivityManager mgrConn = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
						long timeStartCheckIP = System.currentTimeMillis();
						do {
							Network[] networks = mgrConn.getAllNetworks();

							// Looks for a connected Wi-Fi network and then confirms it by SSID. A
							// connected Wi-Fi network on another SSID leaves networkConnected
							// false, so polling continues every second until 25 s pass.
							for (Network net : networks) {
								NetworkInfo info = null;
								info = mgrConn.getNetworkInfo(net);
								if (info == null) {
									continue;
								}
								if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
									if (info.isConnected()) {
										networkConnected = isConnectedToDevWifi();
										break;
									}
								} else {
									info.getType();
								}
							}
							if (!networkConnected) {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

								if ((timeStartCheckIP + timeoutIP) < System.currentTimeMillis())
									break;
							}
						}
						while (!networkConnected);
						if (networkConnected || (timeNow + timeoutTotal) < System.currentTimeMillis())
							break;
					}
				} else {
					Log.e("AP Mode", "Can not find WiFi Configuration");
				}

				// Pauses a further 2 s after the join attempt, before the broadcast.
				if (connecting) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} else {
				Log.e("AP Mode", "WiFi closed");
			}
		}
		// The connect broadcast is sent only if the attempt was not cancelled. It is sent even
		// when the join timed out or no matching configuration was found.
		if (connecting) {
			Intent intent = new Intent();
			intent.setAction("com.garmetra.edilife.mainframe.callback.action.wifi.connect");
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}
			LocalBroadcastManager localBroadcast = LocalBroadcastManager.getInstance(getContext());
			localBroadcast.sendBroadcast(intent);
			connecting = false;
		}

		Log.d("AP Mode", "connect2DeviceWiFi -->");
		connecting = false;
	}

	private void openWifiSettings() {
		WifiUtils.showWifiDisabledToast(getContext());
	}

	/**
	 * Swaps the preview surface for the refresh button. It must run on the UI thread, which is why
	 * getSnapshotFail posts it.
	 */
	private void showRefreshButton() {
		this.refreshButton.setVisibility(View.VISIBLE);
		this.surfaceView.setVisibility(View.GONE);
	}

	private void onRefreshClick(View v) {
		requestSnapshot(this.lifeManager);
	}

	private void onSurveyItemClick(AdapterView<?> parent, View view, int position, long id) {
		this.goNextStep(position);
	}

	/**
	 * Returns the phone to its usual Wi-Fi on the thread from restoreWifiAsync, handing off to
	 * restoreWifi29 on Q and later. Before Q it unbinds the process, removes every saved
	 * configuration for devSsid, rejoins the network saved in wifiInfo when that was not the
	 * device SSID, waits for a connected Wi-Fi and re-enables all saved networks. Its deadlines of
	 * 10 s, 20 s and 30 s all count from the start of the method. The restore broadcast is sent
	 * and restoring is cleared on every path.
	 */
	private void restoreWifi() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
			restoring = true;
			restoreWifi29();
			return;
		}
		unbindProcessNetwork();
		Log.d("AP Mode", "--> restoreWiFi");
		restoring = true;
		long timeNow = System.currentTimeMillis();
		long timeoutWIFIEnabled = 10 * 1000;
		long timeoutWIFIConnected = 20 * 1000;
		long timeoutNetworkConnected = 30 * 1000;
		boolean networkConnected = false;

		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
			do {
				if (wifiManager.isWifiEnabled()) {
					break;
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			while ((timeNow + timeoutWIFIEnabled) >= System.currentTimeMillis());
		}

		if (wifiManager.isWifiEnabled()) {
			// Removing the device profiles keeps the system from choosing the device access point
			// while the phone rejoins.
			wifiManager.disconnect();
			List<WifiConfiguration> configedList = wifiManager.getConfiguredNetworks();
			Iterator<WifiConfiguration> itTest;
			if (configedList != null && configedList.size() > 0) {
				itTest = configedList.iterator();
				while (itTest.hasNext()) {
					WifiConfiguration existingConfig = itTest.next();
					if ((existingConfig.SSID != null)
							&& (existingConfig.SSID.equalsIgnoreCase(devSsid)
							|| existingConfig.SSID.equalsIgnoreCase("\"" + devSsid + "\""))) {
						wifiManager.removeNetwork(existingConfig.networkId);
					}
				}
			}
			wifiManager.saveConfiguration();

			WifiConfiguration configuredWifi = null;
			// Rejoins only when the original network was not itself the device SSID. enableNetwork
			// is retried every 500 ms until it returns true or 20 s have passed since the start.
			if (wifiInfo != null && wifiInfo.getSSID().equalsIgnoreCase(devSsid) == false
					&& wifiInfo.getSSID().equalsIgnoreCase("\"" + devSsid + "\"") == false) {
				configedList = wifiManager.getConfiguredNetworks();
				if (configedList != null && configedList.size() > 0) {
					itTest = configedList.iterator();
					while (itTest.hasNext()) {
						WifiConfiguration existingConfig = itTest.next();
						if ((existingConfig.SSID != null)
								&& (existingConfig.SSID.equalsIgnoreCase(wifiInfo.getSSID()))) {
							do {
								if (!wifiManager.enableNetwork(existingConfig.networkId, true)) {
									try {
										Thread.sleep(500);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								} else {
									configuredWifi = existingConfig;
									break;
								}
							}
							while ((timeNow + timeoutWIFIConnected) >= System.currentTimeMillis());
							break;
						}
					}
				}
				if (configuredWifi != null) {
					ConnectivityManager mgrConn = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
					do {
						Network[] networks = mgrConn.getAllNetworks();
						for (Network net : networks) {

							NetworkInfo info = mgrConn.getNetworkInfo(net);
							if (info != null) {
								if (info.getType() == ConnectivityManager.TYPE_WIFI) {
									if (info.isConnected()) {
										networkConnected = true;
										break;
									}
								} else {
									info.getType();
								}
							}
						}
						if (networkConnected)
							break;
						else {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					while ((timeNow + timeoutNetworkConnected) >= System.currentTimeMillis());
				}
			}

			// enableNetwork with true disables the other saved networks, so every saved network is
			// enabled again here, with false, so no single network is forced.
			configedList = wifiManager.getConfiguredNetworks();
			if (configedList != null && configedList.size() > 0) {
				itTest = configedList.iterator();
				while (itTest.hasNext()) {
					WifiConfiguration existingConfig = itTest.next();
					wifiManager.enableNetwork(existingConfig.networkId, false);
				}
			}
			// Without a confirmed connection, reassociate asks Wi-Fi to rejoin. The scan that
			// follows does not wait for the result.
			if (!networkConnected) {
				wifiManager.reassociate();
				ConnectivityManager mgrConn = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				Network[] networks = mgrConn.getAllNetworks();
				for (Network net : networks) {
					NetworkInfo info = mgrConn.getNetworkInfo(net);
					if (info != null) {
						if (info.getType() == ConnectivityManager.TYPE_WIFI) {
							if (info.isConnected()) {
								break;
							}
						} else {
							info.getType();
						}
					}
				}
			}

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// This broadcast is sent even when Wi-Fi never turned on.
		Intent intent = new Intent();
		intent.setAction("com.garmetra.edilife.mainframe.callback.action.wifi.restore");
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}

		LocalBroadcastManager localBroadcast = LocalBroadcastManager.getInstance(getContext());
		localBroadcast.sendBroadcast(intent);

		restoring = false;
		Log.d("AP Mode", "restoreWiFi -->");
	}

	private void showSurfaceView() {
		this.refreshButton.setVisibility(View.GONE);
		this.surfaceView.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns false without doing anything if no ConnectivityManager has been stored. Otherwise it
	 * clears the process binding and drops the request held in wifiCallback.
	 */
	private boolean unbindProcessNetwork() {
		if (connectivityManager == null) {
			return false;
		}
		boolean result = connectivityManager.bindProcessToNetwork(null);
		unregisterWifiCallback(wifiCallback);
		return result;
	}

	/**
	 * For Q and later, it clears the binding and the device-network request. It then waits up to
	 * 15 s for the active network to have validated internet access, sleeping 300 ms between
	 * checks while an active network exists. The restore broadcast goes out whatever the outcome.
	 */
	private void restoreWifi29() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
			unbindProcessNetwork();
			AppLog.e("AP Mode--> restoreWiFi API>29");
			ConnectivityManager mgrConn = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			// Unregistering the device request lets the system release the device network. Setting
			// the field to null makes the next connectWifi29 build a new callback.
			if(networkCallback!=null){
				mgrConn.unregisterNetworkCallback(networkCallback);
				networkCallback = null;
			}

			long timeNow = System.currentTimeMillis();
			long timeWait = 15 * 1000;
			long timeUsed;

			if(mgrConn != null) {
				do {
					Network activeNetWork = mgrConn.getActiveNetwork();
					if (activeNetWork != null) {
						AppLog.e("getActiveNetwork ="+activeNetWork);
						NetworkCapabilities cap = mgrConn.getNetworkCapabilities(activeNetWork);
						if (cap != null && cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
							break;
						}
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} while ((timeNow + timeWait) >= System.currentTimeMillis());
			}
			// The elapsed time is only logged, in seconds.
			timeUsed = (System.currentTimeMillis() - timeNow);
			AppLog.e("Restore Wait time" + (timeUsed * 0.001f) + "s");

			Intent intent = new Intent();
			intent.setAction("com.garmetra.edilife.mainframe.callback.action.wifi.restore");
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}

			LocalBroadcastManager localBroadcast = LocalBroadcastManager.getInstance(getContext());
			localBroadcast.sendBroadcast(intent);
			restoring = false;
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			AppLog.e("restoreWiFi 29 --> result SSID="+(wifiInfo == null?"null":wifiInfo.getSSID()));
		}
	}

	/**
	 * Requests any Wi-Fi network and binds the process to it as soon as one is available,
	 * replacing the earlier request held in wifiCallback. The binding routes the process's traffic
	 * over Wi-Fi instead of the system default network.
	 */
	private void requestWifiNetwork(Context context) {
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			return;
		}
		unregisterWifiCallback(wifiCallback);
		NetworkRequest.Builder b = new NetworkRequest.Builder();
		b.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

		final NetworkRequest request = b.build();
		wifiCallback = new ConnectivityManager.NetworkCallback() {
			@Override
			public void onAvailable(Network network) {
				super.onAvailable(network);
				bindNetwork(network);
			}
		};
		connectivityManager.requestNetwork(request, wifiCallback);
	}

	/**
	 * Errors from unregistering, such as a callback that was never registered, are ignored. The
	 * finally block clears wifiCallback even when a different callback was passed.
	 */
	private void unregisterWifiCallback(ConnectivityManager.NetworkCallback callback) {
		if (callback != null) {
			try {
				connectivityManager.unregisterNetworkCallback(callback);
			} catch (Exception e) {

			} finally {
				wifiCallback = null;
			}
		}
	}

	/**
	 * Fills one survey row. A call off the main thread, a null view, null data or a row without a
	 * holder returns and leaves the row unchanged. A signal over 75 shows four bars, over 50
	 * three, over 25 two and 0 or more one; a negative signal hides the icon. For example, 60
	 * shows three bars and 25 shows one.
	 */
	private void updateSurveyItem(int position, View view, NetworkSurveyResponse.WifiSurveyEntry data) {

		if (Looper.myLooper() != Looper.getMainLooper()) {
			Log.w("Warning", "updateOneItem must run on main thread");
			return;
		}

		if (view == null) {
			return;
		}

		if (data == null) {
			return;
		}

		SurveyViewHolder holder = (SurveyViewHolder) view.getTag();
		if (holder == null) {
			return;
		}

		// Set the data fields
		holder.nameText.setText(data.ssid);

		// Set the icon visibility
		if (data.encryption.toUpperCase().equals("NONE")) {
			holder.securityIcon.setVisibility(View.INVISIBLE);
		} else {
			holder.securityIcon.setVisibility(View.VISIBLE);
		}

		holder.signalIcon.setVisibility(View.VISIBLE);
		if (data.signal > 75) {
			holder.signalIcon.setImageResource(R.drawable.m_wifi_signal_4);
		} else if (data.signal > 50) {
			holder.signalIcon.setImageResource(R.drawable.m_wifi_signal_3);
		} else if (data.signal > 25) {
			holder.signalIcon.setImageResource(R.drawable.m_wifi_signal_2);
		} else if (data.signal >= 0) {
			holder.signalIcon.setImageResource(R.drawable.m_wifi_signal_1);
		} else {
			holder.signalIcon.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The 'View Holder' for the childs of the ListView
	 */
	private class SurveyViewHolder {

		/**
		 * The text view for the device name (SSID)
		 */
		public TextView nameText;

		/**
		 * The image for the security icon
		 */
		public ImageView securityIcon;

		/**
		 * The image for the signal strength icon
		 */
		public ImageView signalIcon;

	}

	/**
	 * Takes the survey entry at selectedIndex as the target network, so goNextStep must have run
	 * first and the adapter must still hold that row.
	 */
	public void setDeviceFromSelection(LifeManager lifeManager, String session, String strJSONDo, int index, String strKey, int type, String ip, String submask, String Gateway, String dns) {
		NetworkSurveyResponse.WifiSurveyEntry seledData = getSeledData();
		this.setWifiConfig(lifeManager, session, strJSONDo, seledData.ssid, seledData.bssid, seledData.mode, seledData.channel, seledData.auth, seledData.encryption, index, strKey, type, ip, submask, Gateway, dns);
	}

	/**
	 * Raises state to STATE_WIRELESS_SET. On the device network it builds the Wi-Fi settings the
	 * device should join and sends them with command number 4; otherwise it starts a join and
	 * sends nothing. With NONE no keys are sent, with WEP the same key fills all four slots, and
	 * any other encryption sends the key as the WPA key.
	 */
	public void setWifiConfig(LifeManager lifeManager, String session, String strJSONDo, String strSSID, String strBSSID, String strMode, int iChannel, String auth, String encryption, int iWepKeyIndex, String strWepKey, int iIPType, String strIP, String strSUBMASK, String strGATEWAY, String strDNS) {
		if (STATE_WIRELESS_SET > state) {
			state = STATE_WIRELESS_SET;
		}

		if (isConnectedToDevWifi()) {
			WifiConfig wirelessSettings = new WifiConfig();
			WifiConfig.WifiSettings para = wirelessSettings.network;
			para.wifiCheck = 1;
			para.wifiSsid = strSSID;
			para.wifiBssid = strBSSID;
			para.wifiMode = strMode;
			para.wifiChannel = iChannel;
			para.wifiAuth = auth;
			para.wifiEncryption = encryption;
			if (encryption.equalsIgnoreCase("NONE")) {
				para.wifiWpaKey = null;
				para.wifiWepKey1 = null;
				para.wifiWepKey2 = null;
				para.wifiWepKey3 = null;
				para.wifiWepKey4 = null;
			} else if (wirelessSettings.network.wifiEncryption.equalsIgnoreCase("WEP")) {
				wirelessSettings.network.wifiWepKeyIndex = iWepKeyIndex;
				// The key length sets the format and bit length. Lengths 5 and 13 give format 1,
				// while 10 and 26 give format 0. Lengths 5 and 10 give 64, while 13 and 26 give
				// 128. Any other length falls back to format 1 and 64, so a 26-character key
				// yields format 0 and length 128.
				if (strWepKey.length() == 5) {
					para.wifiWepKeyFormat = 1;
					para.wifiWepKeyLength = 64;
				} else if (strWepKey.length() == 10) {
					para.wifiWepKeyFormat = 0;
					para.wifiWepKeyLength = 64;
				} else if (strWepKey.length() == 13) {
					para.wifiWepKeyFormat = 1;
					para.wifiWepKeyLength = 128;
				} else if (strWepKey.length() == 26) {
					para.wifiWepKeyFormat = 0;
					para.wifiWepKeyLength = 128;
				} else {
					para.wifiWepKeyFormat = 1;
					para.wifiWepKeyLength = 64;
				}
				para.wifiWpaKey = null;
				para.wifiWepKey1 = strWepKey;
				para.wifiWepKey2 = strWepKey;
				para.wifiWepKey3 = strWepKey;
				para.wifiWepKey4 = strWepKey;
			} else {
				para.wifiWpaKey = strWepKey;
				para.wifiWepKey1 = null;
				para.wifiWepKey2 = null;
				para.wifiWepKey3 = null;
				para.wifiWepKey4 = null;
			}

			para.ipType = iIPType;

			// ipType 0 clears the static address fields; any other value sends the four given
			// addresses.
			if (para.ipType == 0) {
				para.staticIp = null;
				para.staticNetmask = null;
				para.staticGateway = null;
				para.staticDns1 = null;
			} else {
				para.staticIp = strIP;
				para.staticNetmask = strSUBMASK;
				para.staticGateway = strGATEWAY;
				para.staticDns1 = strDNS;
			}

			// The CGI header and the command body are built separately and passed together to
			// customCGI. This set is the only one built with the compact JSON builder.
			String jsonCGI = JsonUtils.toJson(new CgiRequest(devUid, 4, strJSONDo));
			String jsonData = JsonUtils.buildCommandJsonCompact(session, devUid, devMacAddr, "set", wirelessSettings);
			lifeManager.customCGI(jsonCGI, jsonData);
		} else {
			connectWifiIfNeeded();
		}
	}

	/**
	 * Raises state to STATE_DEVICE_SET and sends a do command with number 2, using an empty
	 * NetworkSurveyResponse as the body.
	 */
	public void sendDoCommand(LifeManager lifeManager, String session, String strJSONDo) {
		if (STATE_DEVICE_SET > state) {
			state = STATE_DEVICE_SET;
		}

		if (isConnectedToDevWifi()) {
			NetworkSurveyResponse survey = new NetworkSurveyResponse();
			String jsonCGI = JsonUtils.toJson(new CgiRequest(devUid, 2, strJSONDo));
			String jsonData = JsonUtils.buildCommandJson(session, devUid, devMacAddr, "do", survey);
			lifeManager.customCGI(jsonCGI, jsonData);
		} else {
			connectWifiIfNeeded();
		}
	}

	/**
	 * When a SIM reports ready, it requests and binds a Wi-Fi network so the process is tied to
	 * Wi-Fi. It starts no join itself; without a ready SIM it only logs.
	 */
	public void checkSimAndConnect() {
		TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
			requestWifiNetwork(this.getContext());
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		AppLog.e("--> connect2DeviceWiFi state=" + (telephonyManager == null ? "null" : telephonyManager.getSimState()) + ",SDK=" + android.os.Build.VERSION.SDK_INT);
	}

	/**
	 * Empties the adapter without adding the hidden-network row that refreshList appends.
	 */
	public void refreshSurvey() {
		this.surveyAdapter.clearItems();
	}

	/**
	 * Starts a background join unless one is running or a restore is in progress, and only logs
	 * when busy. Both join routines block or wait, so they run on a new thread.
	 */
	public void connectWifiIfNeeded() {
		if (connecting) {
			AppLog.e("connect2DeviceWiFi running");
		} else if (restoring) {
			AppLog.e("connect2DeviceWiFi restoring");
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				new Thread(() -> connectWifi29Async()).start();
			} else {
				new Thread(() -> connectLegacyWifi()).start();
			}
		}
	}

	/**
	 * Asks LifeManager for a device snapshot keyed by devUid.
	 */
	public void requestSnapshot(LifeManager lifeManager) {
		String jsonSnapshot = JsonUtils.toJson(new DeviceIdRequest(devUid));
		lifeManager.getSnapshot(jsonSnapshot);
	}

	/**
	 * Returns true when the phone's current SSID matches devSsid, bare or in quotes, and raises
	 * state to at least STATE_WIFI_READY. While devSsid is null, the current SSID is adopted as
	 * the device SSID. A different SSID releases any process binding through unbindProcessNetwork.
	 * A null SSID returns false without unbinding. Each command method calls this first.
	 */
	public boolean isConnectedToDevWifi() {
		boolean bStateConnect = false;
		String strSSID = WifiUtils.getConnectedSsid(this.getContext(), wifiManager);
		Log.e("AP Mode", "isConnected2DevWiFi, strSSID = " + strSSID);

		if (strSSID != null) {
			if (devSsid == null) {
				devSsid = strSSID;
				if (STATE_WIFI_READY > state) {
					state = STATE_WIFI_READY;
				}
				bStateConnect = true;
			} else if (strSSID.equals(devSsid) || strSSID.equals("\"" + devSsid + "\"")) {
				if (STATE_WIFI_READY > state) {
					state = STATE_WIFI_READY;
				}
				bStateConnect = true;
			} else {
				unbindProcessNetwork();
			}
		}

		return bStateConnect;
	}

	/**
	 * Records the chosen row and tells the add-device flow to move on through a local broadcast.
	 */
	public void goNextStep(int index) {
		this.selectedIndex = index;
		Intent intent = new Intent();
		intent.setAction("com.garmetra.edilife.addfragment.callback.action.next");
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}
		LocalBroadcastManager localBroadcast = LocalBroadcastManager.getInstance(getContext());
		localBroadcast.sendBroadcast(intent);
	}

	@SuppressLint("MissingPermission")
	public void restoreWifiAsync() {
		if (restoring) {
			Log.e("AP Mode", "restoreWiFi running");
		} else {
			if (connecting) {
				connecting = false;
			}
			new Thread(() -> restoreWifi()).start();
		}
	}

	/**
	 * Draws a gray placeholder image. If nothing was drawn before, this bitmap fixes drawMatrix
	 * for all later frames.
	 */
	public void drawPlaceholder() {
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.m_smartplug_gray);

		if (this.drawMatrix == null) {
			computeScale(bitmap);
		}

		// lockCanvas returns null when the surface is not ready, and then nothing is drawn.
		Canvas canvas = surfaceView.getHolder().lockCanvas();
		if (canvas != null) {
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(bitmap, drawMatrix, null);
			surfaceView.getHolder().unlockCanvasAndPost(canvas);
		}
	}

	/**
	 * Draws a device frame and first makes the surface visible if the refresh button had replaced
	 * it. A null bitmap, or a surface whose canvas cannot be locked, draws nothing.
	 */
	public void drawFrame(Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}

		if (this.drawMatrix == null) {
			computeScale(bitmap);
		}

		if (this.surfaceView.getVisibility() == View.GONE) {
			post(() -> showSurfaceView());
		}

		Canvas canvas = surfaceView.getHolder().lockCanvas();
		if (canvas == null) {
			return;
		}
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(bitmap, drawMatrix, null);
		surfaceView.getHolder().unlockCanvasAndPost(canvas);
	}

	/**
	 * Hands the reported network list to the adapter; a null list leaves the rows unchanged.
	 */
	public void onSurveyResult(NetworkSurveyResponse surveyResult) {
		this.surveyAdapter.updateList(surveyResult.network.wifiSurvey);
	}

	public String getDevIPAddr() {
		return devIpAddr;
	}

	public String getDevMacAddr() {
		return devMacAddr;
	}

	public String getDevName() {
		return devName;
	}

	public String getDevPassword() {
		return devPassword;
	}

	public int getDevPort() {
		return devPort;
	}

	public int getDevProtocolVer() {
		return devProtocolVer;
	}

	public String getDevSSID() {
		return devSsid;
	}

	public int getDevType() {
		return devType;
	}

	public String getDevUID() {
		return devUid;
	}

	public DeviceConfig getLoginData() {
		return loginData;
	}

	public int getResult() {
		return result;
	}

	public int getSearchTime() {
		return searchTime;
	}

	/**
	 * Reads the row chosen in goNextStep from the adapter's current contents. A refresh since then
	 * can change which entry that position holds.
	 */
	public NetworkSurveyResponse.WifiSurveyEntry getSeledData() {
		return surveyAdapter.getItem(selectedIndex);
	}

	/**
	 * Shows the refresh button on the UI thread if it is hidden.
	 */
	public void getSnapshotFail() {
		if (refreshButton.getVisibility() == View.GONE) {
			post(() -> showRefreshButton());
		}
	}

	public int getState() {
		return state;
	}

	public DeviceInfo2 getTunnel() {
		return tunnelInfo;
	}

	public String getVendor() {
		return devVendor;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		SurfaceHolder holder = this.surfaceView.getHolder();
		// The holder callback is registered only while the view is attached, so surfaceCreated can
		// clear each new surface to white.
		holder.addCallback(this);

		this.surfaceView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Removing the callback keeps surface events from reaching a detached view.
		super.onDetachedFromWindow();
		this.surfaceView.destroyDrawingCache();
		SurfaceHolder holder = this.surfaceView.getHolder();
		holder.removeCallback(this);

		this.surfaceView.setVisibility(View.INVISIBLE);

	}

	/**
	 * Stores the configured device using loginData, so setLoginData must have run and devUid must
	 * be non-null. A devUid of 64 or more characters is kept as the id. Otherwise the id is the
	 * MAC followed by a random number from 1 to 1000000; a draw of 427 appends 427 to the MAC.
	 * Three exact model names get type 3, other names starting with IC get 1 and names starting
	 * with SP get 2; any other name keeps the DeviceInfo default. The LAN address is the static
	 * one when ipType is 1 and the DHCP one otherwise.
	 */
	public void saveDevice(DatabaseManager databaseManager) {
		DeviceInfo deviceInfo = new DeviceInfo();
		if (devUid.length() >= 64) {
			deviceInfo.duid = devUid;
		} else {
			deviceInfo.duid = devMacAddr + ((int) (Math.random() * 1000000 + 1));
		}
		deviceInfo.vendor = devVendor;
		deviceInfo.mac = devMacAddr;
		deviceInfo.modelName = loginData.basic.model;
		if (deviceInfo.modelName.equalsIgnoreCase("IC-6220DC") || deviceInfo.modelName.equalsIgnoreCase("IC-6230DC") || deviceInfo.modelName.equalsIgnoreCase("IC-3210W")) {
			deviceInfo.deviceType = 3;
		} else if (deviceInfo.modelName.indexOf("IC") == 0) {
			deviceInfo.deviceType = 1;
		} else if (deviceInfo.modelName.indexOf("SP") == 0) {
			deviceInfo.deviceType = 2;
		}
		deviceInfo.name = devName;
		deviceInfo.username = devUserName;
		deviceInfo.password = devPassword;
		DeviceConfig.NetworkConfig network = loginData.network;
		if (network.ipType == 1) {
			deviceInfo.lanIp = network.staticIp;
		} else {
			deviceInfo.lanIp = network.dhcpIp;
		}
		deviceInfo.lanPort = network.httpPort;
		databaseManager.saveDevice(deviceInfo);
	}

	/**
	 * Raises state to STATE_NETWORK_SET and, on the device network, sets the device's admin name
	 * and password with command number 1.
	 */
	public void setDevice(LifeManager lifeManager, String session, String userName, String password, String strJSONDo) {
		if (STATE_NETWORK_SET > state) {
			state = STATE_NETWORK_SET;
		}

		if (isConnectedToDevWifi()) {
			CredentialsRequest setAdmin = new CredentialsRequest();
			setAdmin.setName(userName);
			setAdmin.setPassword(password);
			String jsonCGI = JsonUtils.toJson(new CgiRequest(devUid, 1, strJSONDo));
			String jsonData = JsonUtils.buildCommandJson(session, devUid, devMacAddr, "set", setAdmin);
			lifeManager.customCGI(jsonCGI, jsonData);

		} else {
			connectWifiIfNeeded();
		}
	}

	/**
	 * Returns to idle and clears the identity and search fields. devName, devUserName, devVendor,
	 * loginData and the IP and port fields keep their values.
	 */
	public void setDefault() {
		state = STATE_IDLE;
		devUid = null;
		devPassword = null;
		devMacAddr = null;
		devProtocolVer = 0;
		searchTime = 0;
		devSsid = null;
	}

	public void setDevMacAddr(String strMacAddr) {
		devMacAddr = strMacAddr;
	}

	public void setDevName(String strName) {
		devName = strName;
	}

	public void setDevPassword(String strPassword) {
		devPassword = strPassword;
	}

	public void setDevProtocolVer(int nProtocolVer) {
		devProtocolVer = nProtocolVer;
	}

	public void setDevSSID(String strSSID) {
		devSsid = strSSID;
	}

	public void setDevUID(String strUID) {
		devUid = strUID;
	}

	public void setLoginData(DeviceConfig loginData) {
		this.loginData = loginData;
		// Takes the MAC from the device's basic info, replacing any earlier value. devType comes
		// from the model prefix: IC gives 1, SP gives 2, and any other prefix leaves it unchanged.
		// Only IC models in the login step also take their device name from here.
		devMacAddr = loginData.basic.mac;

		if (loginData.basic.model.indexOf("IC") == 0) {
			devType = 1;
			if (state == STATE_LOGIN) {
				setDevName(loginData.basic.name);
			}
		} else if (this.loginData.basic.model.indexOf("SP") == 0) {
			devType = 2;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Clears each new surface to white until the first frame is drawn.
		Canvas canvas = holder.lockCanvas();
		canvas.drawColor(Color.WHITE);
		holder.unlockCanvasAndPost(canvas);

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	public void setResult(int result) {
		this.result = result;
	}

	public void setSearchTime(int searchTime) {
		this.searchTime = searchTime;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setTunnel(DeviceInfo2 tunnelInfo) {
		this.tunnelInfo = tunnelInfo;
	}

	public void setVendor(String strVendor) {
		this.devVendor = strVendor;
	}

	/**
	 * Raises state to STATE_SECURITY_SET and sends command number 6. Two specific models are told
	 * to enable the setting and all others to disable it. It needs loginData from setLoginData.
	 */
	public void setWirelessMode(LifeManager lifeManager, String session, String strJSONDo) {
		if (STATE_SECURITY_SET > state) {
			state = STATE_SECURITY_SET;
		}

		if (isConnectedToDevWifi()) {
			ApModeConfig apMode = new ApModeConfig();
			if (loginData.basic.model.equalsIgnoreCase("SP-2101W") || loginData.basic.model.equalsIgnoreCase("SP-1101W")) {
				apMode.setApModeEnable(1);
			} else {
				apMode.setApModeEnable(0);
			}

			String jsonCGI = JsonUtils.toJson(new CgiRequest(devUid, 6, strJSONDo));
			String jsonData = JsonUtils.buildCommandJson(session, devUid, devMacAddr, "set", apMode);
			lifeManager.customCGI(jsonCGI, jsonData);
		} else {
			connectWifiIfNeeded();
		}
	}

	/**
	 * Raises state to STATE_CONNECT_IP. It derives the device address from the phone's own address
	 * on the device network, uses devSsid as devUid if none is set, and asks LifeManager to
	 * connect.
	 */
	public void connectByIp(LifeManager lifeManager, String session) {
		if (STATE_CONNECT_IP > state) {
			state = STATE_CONNECT_IP;
		}

		if (isConnectedToDevWifi()) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			int ip = wifiInfo.getIpAddress();
			// The phone's address on the device's network tells which address and port the device uses
			String ipAddr = String.format("%d.%d.%d.%d", (ip & 0xFF), (ip >> 8 & 0xFF), (ip >> 16 & 0xFF), (ip >> 24 & 0xFF));
			if (ipAddr.indexOf("192.168.20.") == 0) {
				devIpAddr = "192.168.20.3";
				devPort = 10000;
			} else if (ipAddr.indexOf("192.168.100.") == 0) {
				devIpAddr = "192.168.100.3";
				devPort = 80;
			} else {
				devIpAddr = "192.168.20.3";
				devPort = 80;
			}

			if (devUid == null) {
				devUid = devSsid;
			}
			String jsonConnect = JsonUtils.toJson(new ConnectByIpParams(devUid, session, devMacAddr, devIpAddr, devPort));
			lifeManager.connectByIP(jsonConnect);
		} else {
			connectWifiIfNeeded();
		}
	}

	/**
	 * Ends the LifeManager session for devUid and leaves state unchanged.
	 */
	public void disconnectDevice(LifeManager lifeManager) {

		String jsonDisconnect = JsonUtils.toJson(new DeviceIdRequest(devUid));
		AppLog.e("api_Disconnect ");
		lifeManager.disconnect(jsonDisconnect);
	}

	/**
	 * Raises state to STATE_DEVICE_GET and reads the device's Wi-Fi settings with command number
	 * 5, using an empty WifiSettingsResponse as the body.
	 */
	public void queryDeviceInfo(LifeManager lifeManager, String session, String strJSONDo) {
		if (STATE_DEVICE_GET > state) {
			state = STATE_DEVICE_GET;
		}

		if (isConnectedToDevWifi()) {
			WifiSettingsResponse deviceQuery = new WifiSettingsResponse();
			String jsonCGI = JsonUtils.toJson(new CgiRequest(devUid, 5, strJSONDo));
			String jsonData = JsonUtils.buildCommandJson(session, devUid, devMacAddr, "get", deviceQuery);
			lifeManager.customCGI(jsonCGI, jsonData);
		} else {
			connectWifiIfNeeded();
		}
	}

	/**
	 * Raises state to STATE_LOGIN. It fills in fixed default credentials when none were set and
	 * keeps them in the fields, so saveDevice stores them. It then sends the login together with a
	 * get of the full device config, passing tunnel through unchanged.
	 */
	public void loginDevice(LifeManager lifeManager, String session, String tunnel) {
		if (STATE_LOGIN > state) {
			state = STATE_LOGIN;
		}

		if (isConnectedToDevWifi()) {
			DeviceConfig getDeviceConfig = new DeviceConfig();
			String jsonGetDeviceInfo = JsonUtils.buildCommandJson(session, devUid, devMacAddr, "get", getDeviceConfig);

			if (devUserName == null) {
				devUserName = "admin";
			}
			if (devPassword == null) {
				devPassword = "1234";
			}
			String jsonLogin = JsonUtils.toJson(new LoginRequest(devUid, devUserName, devPassword, tunnel));
			AppLog.e("api_Login strJSONData=" + jsonGetDeviceInfo);
			lifeManager.login(jsonLogin, jsonGetDeviceInfo);

		} else {
			connectWifiIfNeeded();
		}
	}

	/**
	 * Raises state to STATE_SEARCH and starts a LifeManager search only while on the device
	 * network.
	 */
	public void searchDevices(LifeManager lifeManager) {
		AppLog.e("api_Search---------------------->");
		if (STATE_SEARCH > state) {
			state = STATE_SEARCH;
		}

		if (isConnectedToDevWifi()) {
			lifeManager.search();
		} else {
			connectWifiIfNeeded();
		}
	}

	/**
	 * Raises state to STATE_SYSTEM_SET and sends the phone's time settings with command number 3,
	 * as filled from the context by TimeResponse.
	 */
	public void setSystemInfo(LifeManager lifeManager, String session, String strJSONDo) {
		if (STATE_SYSTEM_SET > state) {
			state = STATE_SYSTEM_SET;
		}

		if (isConnectedToDevWifi()) {
			TimeResponse systemInfo = new TimeResponse();
			systemInfo.fillTimeInfo(getContext());
			String jsonCGI = JsonUtils.toJson(new CgiRequest(devUid, 3, strJSONDo));
			String jsonData = JsonUtils.buildCommandJson(session, devUid, devMacAddr, "set", systemInfo);
			lifeManager.customCGI(jsonCGI, jsonData);
		} else {
			connectWifiIfNeeded();
		}
	}

}
