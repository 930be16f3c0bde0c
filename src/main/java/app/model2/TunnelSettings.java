/*
 * Gson model with one top-level "tunneltype" string, which stays null until assigned or read.
 */
package app.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TunnelSettings {

    public TunnelSettings() {
    }

    @SerializedName("tunneltype")
    @Expose
    public String tunnelType;

}
