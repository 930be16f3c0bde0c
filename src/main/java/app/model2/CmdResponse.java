/*
 * Gson model for a command reply's integer "cmd_result", which stays 0 if missing.
 */
package app.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CmdResponse {

    @SerializedName("cmd_result")
    @Expose
    public int cmdResult = 0;
}
