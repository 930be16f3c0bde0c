/*
 * Wraps a Gson-serialized list of devices under the key "device", typed to DeviceInfo or any
 * subclass of it.
 */
package config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DeviceList<T extends DeviceInfo> {
    @Expose
    @SerializedName("device")
    private List<T> devices = new ArrayList<>();

    public void addDevice(T device) {
        devices.add(device);
    }

    /**
     * Returns the first device added, or null when the list is empty; later entries are not
     * reachable through this method.
     */
    public T getDevice() {
        if (!devices.isEmpty()) {
            return devices.get(0);
        }

        return null;
    }
}
