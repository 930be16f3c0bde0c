/*
 * Wraps one camera for the rule pages, built either from a network search result or from a stored
 * DeviceInfo record. Only one of the two is kept, and getters read the search result when present
 * and otherwise fall back to the stored record. Both constructors pick a DeviceCapability by
 * matching the model name against a static registry of three camera model classes, and that
 * capability decides which actions and events are offered. Rule values for event type 4 are
 * collected from thresholds or rule entries into an events list, which getRuleValue searches by
 * event id.
 */
package app.rule.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.garmetra.edilife.R;
import com.garmetra.edilife.main.page.selvato.rule_model.ipcam.IC_5150W;
import com.garmetra.edilife.main.page.selvato.rule_model.ipcam.IC_5170SC;
import com.garmetra.edilife.main.page.selvato.rule_model.ipcam.IC_7113W;

import app.device.model.SearchRequest;
import app.device.store.DeviceInfo;
import app.rule.data.Thresholds;
import app.rule.entry.RuleEntry;
import app.rule.model.ActionItem;
import app.rule.model.Device;
import app.rule.model.DeviceCapability;
import app.rule.model.DeviceModelType;
import app.rule.model.RuleValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CameraDeviceModel extends Device {
    /**
     * Filled once by the static block; order matters because selectModelClass stops at the first
     * match.
     */
    private static final ArrayList<DeviceModelType> MODEL_REGISTRY = new ArrayList();
    /**
     * Stays null when no registry entry matches; getActions and getEvents then return null and
     * supportsEvent returns false.
     */
    private DeviceCapability capability;
    private SearchRequest cameraInfo;
    private Context context;
    private List<RuleValue> events = new ArrayList();
    private String modelName;
    private String deviceName;
    private String vendorName;
    private DeviceInfo deviceInfo;

    public CameraDeviceModel(Context context, SearchRequest info, String deviceName, String model, String vendor) {
        this.context = context;
        cameraInfo = info;
        this.deviceName = deviceName;
        this.vendorName = vendor;
        this.modelName = model;
        // Matches on the searched model string; a null value throws NullPointerException from
        // equalsIgnoreCase.
        selectModelClass(info.searchModel);
    }

    public CameraDeviceModel(Context context, DeviceInfo info, String deviceName, String model, String vendor) {
        this.context = context;
        deviceInfo = info;
        this.deviceName = deviceName;
        this.vendorName = vendor;
        this.modelName = model;
        // Runs the same selection on the stored record's model name, so both sources resolve to
        // the same capability for the same model.
        selectModelClass(info.modelName);
    }

    @Override
    public List<ActionItem> getActions() {
        return capability != null ? capability.getSupportActionList() : null;
    }

    @Override
    public String getName() {
        return this.deviceName;
    }

    @Override
    public Drawable getIcon() {
        // A non-null cameraInfo means the search constructor was used; otherwise the other
        // constructor set deviceInfo, so one of them always supplies the MAC.
        String mac = this.cameraInfo != null ? this.cameraInfo.searchMac : this.deviceInfo.mac;
        Bitmap bitmap = getDeviceBitmap(this.context, mac);
        // Falls back to the camera drawable when getDeviceBitmap returns null for this MAC.
        return bitmap == null ? this.context.getResources().getDrawable(R.drawable.m_icon_camera) : new BitmapDrawable(bitmap);
    }

    @Override
    public List<ActionItem> getEvents() {
        return this.capability != null ? this.capability.getSupportEventList() : null;
    }

    @Override
    public RuleValue getRuleValue(int eventId) {
        // Scans the list in order and returns the first value whose event id matches, or null;
        // with duplicate ids the earliest added wins.
        Iterator iter = this.events.iterator();

        RuleValue value;
        do {
            if (!iter.hasNext()) {
                return null;
            }

            value = (RuleValue) iter.next();
        } while (value.getEventId() != eventId);

        return value;
    }

    @Override
    public String getIp() {
        // Stored records carry no address in this class, so getIp returns null and getPort returns
        // 0 for them.
        return this.cameraInfo != null ? this.cameraInfo.searchIp : null;
    }

    @Override
    public String getMac() {
        return this.cameraInfo != null ? this.cameraInfo.searchMac : this.deviceInfo.mac;
    }

    @Override
    public String getModelName() {
        return this.cameraInfo != null ? this.cameraInfo.searchModel : this.deviceInfo.modelName;
    }

    @Override
    public String getProductName() {
        return this.cameraInfo != null ? this.cameraInfo.searchName : this.deviceInfo.name;
    }

    @Override
    public String getPassword() {
        return this.vendorName;
    }

    @Override
    public int getSource() {
        // Returns 0 for a search result and 1 for a stored record.
        return this.cameraInfo != null ? 0 : 1;
    }

    @Override
    public String getUsername() {
        return this.modelName;
    }

    @Override
    public int getPort() {
        return this.cameraInfo != null ? this.cameraInfo.searchWebPort : 0;
    }

    @Override
    public void setEventsConfig(Thresholds data) {
        // Adds a value only if the capability lists event type 4. Each call appends another entry
        // built from the same arguments, so repeated calls leave duplicates.
        if (this.supportsEvent(4)) {
            RuleValue item = new RuleValue(0, 4);
            item.setTemperature(data.getTemperatureUnit(), data.getTemperatureMax(), data.getTemperatureMin());
            item.setMoisture(data.getMoistureMax(), data.getMoistureMin());
            this.events.add(item);
        }
    }

    @Override
    public void setRuleEntries(List<RuleEntry> deviceRules) {
        // A null list is ignored. Otherwise only entries of type 4 become rule values, each
        // keeping its own id and type, appended after any existing ones.
        if (deviceRules != null) {
            Iterator iter = deviceRules.iterator();

            while (true) {
                RuleEntry entry;
                do {
                    if (!iter.hasNext()) {
                        return;
                    }

                    entry = (RuleEntry) iter.next();
                } while (entry.getType() != 4);

                RuleValue item = new RuleValue(entry.getId(), entry.getType());
                item.setTemperature(entry.getTemperatureUnit(), entry.getTemperatureMax(), entry.getTemperatureMin());
                item.setMoisture(entry.getMoistureMax(), entry.getMoistureMin());
                this.events.add(item);
            }
        }
    }

    /**
     * Only valid when the capability is IC_5170SC: the cast throws ClassCastException for other
     * models and NullPointerException when no capability was chosen.
     */
    @Override
    public void setSelvaToEntries(List<RuleEntry> rules) {
        ((IC_5170SC) this.capability).setSmartBridgeData(rules);
    }

    /**
     * Returns true as soon as any supported event has the given type code, and false when none
     * does or no capability was chosen.
     */
    public boolean supportsEvent(int eventType) {
        if (this.capability == null) {
            return false;
        }

        Iterator iter = this.capability.getSupportEventList().iterator();

        ActionItem event;
        do {
            if (!iter.hasNext()) {
                return false;
            }

            event = (ActionItem) iter.next();
        } while (event.getTypeCode() != eventType);

        return true;
    }

    protected void selectModelClass(String modelName) {
        for (int i = 0; i < MODEL_REGISTRY.size(); ++i) {
            // Compares case-insensitively with each entry's toString(); the loop breaks after the
            // first successful instantiation.
            if (modelName.equalsIgnoreCase(MODEL_REGISTRY.get(i).toString())) {
                try {
                    // newInstance needs an accessible no-argument constructor. If it fails, the
                    // error is printed and the loop moves on to later entries, so capability stays
                    // null when none succeeds.
                    capability = (DeviceCapability) MODEL_REGISTRY.get(i).getModelClass().newInstance();
                    break;
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    static {
        // Runs once at class initialization, before any constructor can call selectModelClass.
        MODEL_REGISTRY.add(new DeviceModelType(IC_5150W.class));
        MODEL_REGISTRY.add(new DeviceModelType(IC_5170SC.class));
        MODEL_REGISTRY.add(new DeviceModelType(IC_7113W.class));
    }
}
