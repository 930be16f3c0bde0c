/*
 * Carries only the USB schedule enable flag in a "feature" object. It uses the same key that
 * UsbScheduleConfig pairs with the schedule data, so the data key never appears in its JSON.
 */
package app.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UsbScheduleEnableConfig {

    @SerializedName("feature")
    @Expose
    public UsbScheduleEnableFeatureSection feature = new UsbScheduleEnableFeatureSection();

    public class UsbScheduleEnableFeatureSection {
        @SerializedName("usb.power.switch.schedule.enable")
        @Expose
        public int scheduleEnable = 0;
    }
}
