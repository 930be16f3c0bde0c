/*
 * Gson model carrying the integer "usb.power.switch" inside a "feature" object, defaulting to 0.
 */
package app.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UsbPowerSettings {

    @SerializedName("feature")
    @Expose
    public UsbPowerInfo feature = new UsbPowerInfo();

    public class UsbPowerInfo {

        @SerializedName("usb.power.switch")
        @Expose
        public int powerSwitch = 0;

    }
}
