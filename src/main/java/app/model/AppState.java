/*
 * Process-wide app state kept entirely in static fields: device identity and login strings,
 * per-feature settings objects, status flags, counters and two chart stores. Every field is
 * static, so all callers and every AppState instance read and write one shared copy, and the two
 * instance getters only return the static stores. Nothing here synchronizes access or resets
 * values, so each field keeps what was last written until other code writes it again. Strings not
 * given an initializer start as null and the settings objects stay null until assigned.
 */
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

public class AppState {

	/**
	 * Only fwUpgradeVersion gets the "" initializer; the other three start as null.
	 */
	public static String tunnelType, deviceMac, modelName, fwUpgradeVersion="";
	public static String lanIp, password, cameraName;
	public static String username, duid, firmwareVersion;

	/**
	 * Created when the class loads, so this store is never null; its type adds clearSeries for
	 * emptying all four series at once.
	 */
	public static ResettableChartStore primaryChartStore = new ResettableChartStore();
	/**
	 * Also created at class load, but its type has no clear method, so series are emptied only by
	 * removing entries one at a time.
	 */
	public static MemoryChartStore secondaryChartStore = new MemoryChartStore();
	public static DeviceConfig deviceConfig;
	public static Stream2Settings stream2Settings;
	public static SensorStatusSettings userSession;
	public static SensorSettings sensorSettings;
	public static MusicEventConfig musicConfig;
	public static TunnelSettings tunnelSettings;
	public static DewrapSettings dewrapSettings;
	public static MailSettings smtpConfig;
	public static NtpSettings ntpSettings;
	public static DeviceStateModel deviceState;
	public static VideoSettings stream1Settings;
	public static AvSettings avSettings;
	public static FirmwareSettings firmwareSettings;
	public static EventSettings eventSettings;
	public static TimeSettings timeSettings;
	public static SettingsBundle pairAvSettings;
	public static DeviceReport deviceReport;
	public static UsbScheduleConfig usbScheduleConfig;
	public static UsbPowerSettings channelConfig;

	/**
	 * The RTSP profile (1-3) the live view plays on models with three profiles.
	 */
	public static int streamProfile;
	public static String geofenceLatitude, geofenceLongitude;

	/**
	 * Both flags start as the empty string, not null, so string comparisons on them are valid
	 * before any write.
	 */
	public static String newEventFlag="", pushLaunchFlag="";
	public static String usbScheduleSlots;
	public static String pushSounds="";
	/**
	 * Default is a semicolon-separated list of three codes.
	 */
	public static String alarmTypes="SD;MD;PIR";

	/**
	 * Falls back to "" when deviceMac is still null, so callers never get null from this getter.
	 */
	public String getDeviceName(){
		return deviceMac == null ? "" : deviceMac;
	}

	/**
	 * listenPort has no initializer and starts at 0, like the other ints here that are set to 0
	 * explicitly.
	 */
	public static int listenPort, liveState=0, minValue=0, maxValue=0;
	public static int dewrapMode, geofenceEnable, geofenceDistance, geofenceNotify, statusCode;
	public static boolean isReady=false, isBusy=false, passwordChanged=false;
	public static boolean debugMode, isInitialized=false, returningToDeviceList=false;
	public static boolean isOffline=false;

	/**
	 * An instance method, but it returns the static store, so every AppState instance hands back
	 * the same object.
	 */
	public MemoryChartStore getSecondaryChartStore() {
		return secondaryChartStore;
	}

	public ResettableChartStore getPrimaryChartStore() {
		return primaryChartStore;
	}

	public static LifeManager lifeManager;
	public static DatabaseManager databaseManager;

	public static EventsConfig pairEventsConfig;
	public static PairOnlyConfig pairConfig;
	public static PairStatusConfig connectionMonitor;
	public static ResolutionConfig resolutionConfig;
	public static OnlineConfig onlineConfig;
	public static boolean deviceInUse;
	/**
	 * Set while the live view changes the dewarp mode; an error on the live page clears it.
	 */
	public static boolean modeChanging;

	public static BridgeConfig bridgeConfig;
	public static BridgeInfo bridgeInfo;
	public static PushConfig pushService;
	public static CloudSettings cloudSettings;


}
