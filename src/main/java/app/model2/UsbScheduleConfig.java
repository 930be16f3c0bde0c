/*
 * Carries the USB power schedule's enable flag and data string together in a "feature" object,
 * using the same keys as DeviceStateModel's feature section.
 */
package app.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UsbScheduleConfig {

    @SerializedName("feature")
    @Expose
    public UsbScheduleFeatureSection feature = new UsbScheduleFeatureSection();

    public class UsbScheduleFeatureSection {
        @SerializedName("usb.power.switch.schedule.enable")
        @Expose
        public int scheduleEnable = 0;

        @SerializedName("usb.power.switch.schedule.data")
        @Expose
        public String scheduleData = "";
    }
}
