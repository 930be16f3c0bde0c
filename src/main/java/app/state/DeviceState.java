/*
 * Singleton holding public, mutable fields: strings, ints, longs and BigDecimal values, a
 * per-weekday set of enabled flag, minutes string and schedule list, and a ListStoreImpl history.
 * getInstance creates the object when none is held, and clearInstance drops it. Callers read and
 * write the fields directly, with no validation.
 */
package app.state;

import app.device.model.DeviceInfo2;
import java.math.BigDecimal;
import java.util.ArrayList;

public class DeviceState {

    private static volatile DeviceState instance;

    public String deviceMac;
    public String deviceLabel;
    public String saturdayMinutes;
    public String pushSound;
    public BigDecimal dayBudgetLimit;
    public int upgradeStatus;
    public int powerSwitch;
    public BigDecimal monthEnergy;
    public boolean tuesdayEnabled;
    public boolean fridayEnabled;
    public BigDecimal dayEnergy;
    public BigDecimal monthBudgetLimit;
    public int timezoneIndex;
    public boolean saturdayEnabled;
    public boolean dayBudgetEnabled;
    public String thursdayMinutes;
    public String deviceUsername;
    public long overWattTime;
    /**
     * Created with each new instance, so it starts as an empty store rather than null.
     */
    public ListStoreImpl powerHistory = new ListStoreImpl();
    public Schedule currentSchedule;
    public BigDecimal weekBudgetLimit;
    public boolean monthBudgetEnabled;
    public long overAmpTime;
    public String deviceModel;
    public boolean thursdayEnabled;
    /**
     * Apart from instance, this is the only private field, reached through getDevice and
     * setDevice.
     */
    private DeviceInfo2 device;
    public int testMailResult;
    public ArrayList<Schedule> sundaySchedules;
    public String devicePassword;
    public ArrayList<Schedule> mondaySchedules;
    public ArrayList<Schedule> tuesdaySchedules;
    public ArrayList<Schedule> wednesdaySchedules;
    public ArrayList<Schedule> fridaySchedules;
    public ArrayList<Schedule> saturdaySchedules;
    public ArrayList<Schedule> thursdaySchedules;
    public BigDecimal weekEnergy;
    public int nextToggle;
    public boolean wednesdayEnabled;
    public String wednesdayMinutes;
    public String sundayMinutes;
    public String mondayMinutes;
    public BigDecimal unitPrice;
    public String tuesdayMinutes;
    public String fridayMinutes;
    public boolean weekBudgetEnabled;
    public boolean sundayEnabled;
    public boolean mondayEnabled;

    /**
     * Private, so getInstance is the only way to get an instance. Only the seven weekday lists and
     * powerHistory are created. Strings, BigDecimal fields, currentSchedule and device start null,
     * and numbers start at 0.
     */
    private DeviceState() {
        this.sundaySchedules = new ArrayList<Schedule>();
        this.mondaySchedules = new ArrayList<Schedule>();
        this.tuesdaySchedules = new ArrayList<Schedule>();
        this.wednesdaySchedules = new ArrayList<Schedule>();
        this.fridaySchedules = new ArrayList<Schedule>();
        this.saturdaySchedules = new ArrayList<Schedule>();
        this.thursdaySchedules = new ArrayList<Schedule>();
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
     * Callers still holding the old object keep it and do not see the new one, which the next
     * getInstance call builds with empty lists.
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
