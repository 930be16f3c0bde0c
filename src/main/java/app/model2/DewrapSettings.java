/*
 * Gson model that carries only the "dewrap.stream2" integer inside "av", a key the fuller
 * AvSettings model does not include.
 */
package app.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DewrapSettings {

    @SerializedName("av")
    @Expose
    public DewrapConfig av = new DewrapConfig();

    public class DewrapConfig {

        @SerializedName("dewrap.stream2")
        @Expose
        public int stream2 = 0;
    }
}
