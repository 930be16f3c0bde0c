/*
 * Presents a smart plug as a rule Device, backed either by a search result (source 0) or by stored
 * device info (source 1). The identity getters read from the search result when there is one and
 * otherwise from the stored info. Each constructor matches the model name against a static
 * registry of plug model classes and creates the matching capability object. That object supplies
 * the action and event lists, which are null when no model matched.
 */
package app.smartplug;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import app.device.model.SearchRequest;
import app.device.store.DeviceInfo;
import app.rule.data.Thresholds;

import com.garmetra.edilife.R;
import com.garmetra.edilife.main.page.selvato.rule_model.plug.SP_1101W;
import com.garmetra.edilife.main.page.selvato.rule_model.plug.SP_2101W;

import app.rule.entry.RuleEntry;
import app.rule.model.ActionItem;
import app.rule.model.Device;
import app.rule.model.DeviceCapability;
import app.rule.model.DeviceModelType;
import app.rule.model.RuleValue;

import java.util.ArrayList;
import java.util.List;

public class SmartPlugItem extends Device {
    /**
     * Each constructor sets exactly one of these two fields. A non-null deviceData is what sends
     * every getter to its search-result branch.
     */
    private SearchRequest deviceData;
    private DeviceInfo deviceInfo;

    private String name = null;
    private String summary = null;
    private String label = null;
    private RuleValue pendingValue = null;

    private Context context = null;

    /**
     * Set by loadDeviceType; stays null when the model is not registered or its class cannot be
     * instantiated.
     */
    private DeviceCapability supportHandler = null;

    @Override
    public List<ActionItem> getActions() {
        if (supportHandler != null) {
            return supportHandler.getSupportActionList();
        }
        return null;
    }

    @Override
    public List<ActionItem> getEvents() {
        if (supportHandler != null) {
            return supportHandler.getSupportEventList();
        }
        return null;
    }

    /**
     * Register device list
     */
    private static final ArrayList<DeviceModelType> deviceTypes = new ArrayList<DeviceModelType>();
    static {
        // Filled once when the class loads and shared by all instances; loadDeviceType compares
        // model names against each entry's toString.
        deviceTypes.add(new DeviceModelType(SP_1101W.class));
        deviceTypes.add(new DeviceModelType(SP_2101W.class));
    }

    /**
     * A null device throws NullPointerException when its model name is read. summary is later
     * returned by getUsername and label by getPassword.
     */
    public SmartPlugItem(Context context, SearchRequest device, String name, String summary, String label) {
        this.context = context;
        this.deviceData = device;
        this.name = name;
        this.summary = summary;
        this.label = label;

        loadDeviceType(device.searchModel);
    }

    public SmartPlugItem(Context context, DeviceInfo device, String name, String summary, String label) {
        this.context = context;
        deviceInfo = device;
        this.name = name;
        this.summary = summary;
        this.label = label;
        loadDeviceType(device.modelName);
    }


    /**
     * Every action code returns null for a plug.
     */
    @Override
    public RuleValue getRuleValue(int action) {
        return null;
    }

    @Override
    public String getIp() {
        if (deviceData != null) {
            return deviceData.searchIp;
        } else {
            return null;
        }
    }

    /**
     * getDeviceBitmap is asked for a picture stored under the plug's MAC. When it returns null,
     * the bundled smart plug drawable is used instead.
     */
    @Override
    public Drawable getIcon() {
        String mac;
        if (deviceData != null) {
            mac = deviceData.searchMac;
        } else {
            mac = deviceInfo.mac;
        }
        Bitmap bmp = getDeviceBitmap(context, mac);
        if (bmp == null) {
            return context.getResources().getDrawable(R.drawable.m_icon_smartplug);
        } else {
            return new BitmapDrawable(bmp);
        }
    }

    @Override
    public String getMac() {
        if (deviceData != null) {
            return deviceData.searchMac;
        } else {
            return deviceInfo.mac;
        }
    }

    @Override
    public String getModelName() {
        if (deviceData != null) {
            return deviceData.searchModel;
        } else {
            return deviceInfo.modelName;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getProductName() {
        if (deviceData != null) {
            return deviceData.searchName;
        } else {
            return deviceInfo.name;
        }
    }


    @Override
    public String getPassword() {
        return label;
    }


    @Override
    public int getSource() {
        if (deviceData != null) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public String getUsername() {
        return summary;
    }

    /**
     * Stored devices carry no web port and report 0, just as getIp reports null for them.
     */
    @Override
    public int getPort() {
        if (deviceData != null) {
            return deviceData.searchWebPort;
        } else {
            return 0;
        }
    }

    /**
     * The threshold argument is not read; the only effect is to create a zero RuleValue the first
     * time.
     */
    @Override
    public void setEventsConfig(Thresholds rule) {
        if (pendingValue == null) {
            pendingValue = new RuleValue(0, 0);
        }
    }

    @Override
    public void setRuleEntries(List<RuleEntry> events) {
    }

    @Override
    public void setSelvaToEntries(List<RuleEntry> actions) {
    }

    /**
     * Find the device type matching the given model name
     */
    protected void loadDeviceType(String url) {
        // The comparison ignores case, and the scan stops at the first successful instantiation.
        // If creating a matching class throws, the error is printed and the scan moves on to later
        // entries. A null model name throws NullPointerException.
        int i;
        for (i = 0; i < deviceTypes.size(); i ++)
        {
            if (url.equalsIgnoreCase(deviceTypes.get(i).toString())) {
                try {
                    // newInstance needs an accessible no-argument constructor. A registered class
                    // that is not a DeviceCapability fails the cast with a ClassCastException,
                    // which is not caught here.
                    supportHandler = (DeviceCapability) deviceTypes.get(i).getModelClass().newInstance();
                    break;
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
