package app.state;

import app.device.model.DeviceInfo2;
import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Process-wide holder of the current device's state and schedule lists. Fields are public and
 * callers read and write them directly, with no locking here.
 */
public class DeviceState {

    /**
     * volatile, so a thread that reads a non-null instance also sees the constructor's writes to
     * the lists.
     */
    private static volatile DeviceState instance;

    public String deviceToken;
    public String deviceLabel;
    public String userName;
    public String streamUrl;
    public BigDecimal minSaturation;
    public int streamIndex;
    public int frameRate;
    public BigDecimal maxContrast;
    public boolean motionDetect;
    public boolean ptzEnabled;
    public BigDecimal maxBrightness;
    public BigDecimal sharpnessLevel;
    public int bitRate;
    public boolean cloudEnabled;
    public boolean hasSound;
    public String ipAddress;
    public String deviceId;
    public long startTime;
    public ListStoreImpl settings = new ListStoreImpl();
    public Schedule currentSchedule;
    public BigDecimal maxSaturation;
    public boolean hasAlarm;
    public long endTime;
    public String deviceRegion;
    public boolean nightMode;
    private DeviceInfo2 device;
    public int channelIndex;
    public ArrayList<Schedule> pendingList;
    public String deviceTitle;
    public ArrayList<Schedule> alarmList;
    public ArrayList<Schedule> motionList;
    public ArrayList<Schedule> snapshotList;
    public ArrayList<Schedule> recordList;
    public ArrayList<Schedule> historyList;
    public ArrayList<Schedule> scheduleList;
    public BigDecimal minContrast;
    public int channelCount;
    public boolean audioEnabled;
    public String serialNumber;
    public String cameraName;
    public String cameraModel;
    public BigDecimal minBrightness;
    public String firmwareVersion;
    public String macAddress;
    public boolean hasMotion;
    public boolean isBusy;
    public boolean recording;

    /**
     * Private, so instances come only through getInstance. Every schedule list starts empty rather
     * than null, so callers can add to them without a null check.
     */
    private DeviceState() {
        this.pendingList = new ArrayList<Schedule>();
        this.alarmList = new ArrayList<Schedule>();
        this.motionList = new ArrayList<Schedule>();
        this.snapshotList = new ArrayList<Schedule>();
        this.recordList = new ArrayList<Schedule>();
        this.historyList = new ArrayList<Schedule>();
        this.scheduleList = new ArrayList<Schedule>();
    }

    public static DeviceState getInstance() {
        if (instance == null) {
            synchronized (DeviceState.class) {
                instance = new DeviceState();
            }
        }
        return instance;
    }

    /**
     * The next getInstance call builds a fresh instance with empty lists and default field values.
     * Anyone still holding the old reference keeps using the old object.
     */
    public static void clearInstance() {
        instance = null;
    }

    public DeviceInfo2 getDevice() {
        return device;
    }

    public void setDevice(DeviceInfo2 device) {
        this.device = device;
    }
}
