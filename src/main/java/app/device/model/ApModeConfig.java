/*
 * Gson request body that wraps a single "apmode.enable" int under "network"; setApModeEnable
 * writes into the inner object, which is created eagerly.
 */
package app.device.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * AP mode configuration.
 */
public class ApModeConfig {

    public final int readonlyZero = 0;
    public final int readonlyOne = 1;

    @Expose
    @SerializedName(value = "network")
    public ApModeSettings network = new ApModeSettings();

    public void setApModeEnable(int apModeEnable) {
        this.network.apModeEnable = apModeEnable;
    }

    /**
     * AP mode settings.
     */
    public class ApModeSettings {
        @Expose
        @SerializedName(value = "apmode.enable")
        public int apModeEnable = 0;
    }
}
