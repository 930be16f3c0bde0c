/*
 * Gson data model carrying the double "power.budget.unitprice" under "events", starting at 0.0.
 */
package app.device.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UnitPriceConfig
{
    public class UnitPriceEvents
    {
        @Expose @SerializedName("power.budget.unitprice")
        public double unitPrice = 0.0;
    }

    @Expose @SerializedName("events")
    public UnitPriceEvents events = new UnitPriceEvents();
}
