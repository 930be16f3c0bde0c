/*
 * Gson data model with an "events" section holding the wattage and ampere upper limits as doubles,
 * both starting at 0.0, under the same keys as ConfigEnvelope and DeviceState.
 */
package app.device.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OverLimitConfig
{
    public class OverLimitEvents
    {
        @Expose @SerializedName("power.over.w.upperlimit")
        public double overWattUpperLimit = 0.0;

        @Expose @SerializedName("power.over.a.upperlimit")
        public double overAmpUpperLimit = 0.0;
    }

    @Expose @SerializedName("events")
    public OverLimitEvents events = new OverLimitEvents();
}
