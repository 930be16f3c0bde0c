package app.model;

import com.garmetra.edilife.common.db.DatabaseManager;
import com.garmetra.sdk.LifeManager;

import app.model2.AvSettings;
import app.model2.DeviceReport;
import app.model2.DeviceStateModel;
import app.model2.DewrapSettings;
import app.model2.EventSettings;
import app.model2.FirmwareSettings;
import app.model2.MailSettings;
import app.model2.MusicEventConfig;
import app.model2.NtpSettings;
import app.model2.SensorSettings;
import app.model2.SensorStatusSettings;
import app.model2.Stream2Settings;
import app.model2.TimeSettings;
import app.model2.TunnelSettings;
import app.model2.UsbPowerSettings;
import app.model2.UsbScheduleConfig;
import app.model2.VideoSettings;
import app.settings.DeviceConfig;
import app.settings.EventsConfig;
import app.settings.OnlineConfig;
import app.settings.PairOnlyConfig;
import app.settings.PairStatusConfig;
import app.settings.ResolutionConfig;
import app.settings.SettingsBundle;
import bridge.BridgeConfig;
import bridge.BridgeInfo;
import cloud.CloudSettings;
import push.PushConfig;

/**
 * Process-wide state held in static fields, so all readers and writers share one copy.
 */
public class AppState {

	/**
	 * Only cloudUrl gets the "" initializer; the other three start as null.
	 */
	public static String languageCode, deviceName, macAddress, cloudUrl="";
	public static String authToken, userId, serverUrl;
	public static String hostName, ipAddress, firmwareVersion;

	/**
	 * These two stores are created once at class load and shared by everyone who uses them.
	 */
	public static ResettableChartStore primaryChartStore = new ResettableChartStore();
	public static MemoryChartStore secondaryChartStore = new MemoryChartStore();
	public static DeviceConfig eventQueue;
	public static Stream2Settings settingsStore;
	public static SensorStatusSettings userSession;
	public static SensorSettings pnConfig;
	public static MusicEventConfig musicConfig;
	public static TunnelSettings alarmSettings;
	public static DewrapSettings historyStore;
	public static MailSettings smtpConfig;
	public static NtpSettings userList;
	public static DeviceStateModel sensorStore;
	public static VideoSettings scheduleList;
	public static AvSettings cameraList;
	public static FirmwareSettings zoneList;
	public static EventSettings motionConfig;
	public static TimeSettings networkConfig;
	public static SettingsBundle notifier;
	public static DeviceReport deviceList;
	public static UsbScheduleConfig snapshotConfig;
	public static UsbPowerSettings channelConfig;

	/**
	 * The RTSP profile (1-3) the live view plays on models with three profiles.
	 */
	public static int refreshInterval;
	public static String lastError, lastMessage;

	public static String pendingPayload="", pendingTag="";
	public static String lastResponse;
	public static String defaultText="";
	/**
	 * A semicolon-separated list of type codes.
	 */
	public static String alarmTypes="SD;MD;PIR";

	/**
	 * Instance accessor for the static field; callers get "" instead of null.
	 */
	public String getDeviceName(){
		return deviceName == null ? "" : deviceName;
	}

	/**
	 * Only the fields with "=0" are initialized explicitly; the others take Java's default of 0.
	 */
	public static int listenPort, sampleCount=0, minValue=0, maxValue=0;
	public static int maxRetryCount, pageSize, retryDelay, timeout, statusCode;
	public static boolean isReady=false, isBusy=false, isPaused=false;
	public static boolean debugMode, isInitialized=false, isRunning=false;
	public static boolean isOffline=false;

	/**
	 * Returns the shared static store, so every AppState instance sees the same object.
	 */
	public MemoryChartStore getSecondaryChartStore() {
		return secondaryChartStore;
	}

	public ResettableChartStore getPrimaryChartStore() {
		return primaryChartStore;
	}

	public static LifeManager lifeManager;
	public static DatabaseManager databaseManager;

	public static EventsConfig alarmHandler;
	public static PairOnlyConfig taskRunner;
	public static PairStatusConfig connectionMonitor;
	public static ResolutionConfig sessionHandler;
	public static OnlineConfig cacheManager;
	public static boolean isConnected;
	/**
	 * Set while the live view changes the dewarp mode; an error on the live page clears it.
	 */
	public static boolean modeChanging;

	public static BridgeConfig fileManager;
	public static BridgeInfo mediaManager;
	public static PushConfig pushService;
	public static CloudSettings cloudSettings;


}
