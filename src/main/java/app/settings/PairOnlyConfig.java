package app.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The pair block (the select number) and the account's role; the settings page lets only role 1
 * rename the camera.
 */
public class PairOnlyConfig {
    @Expose
    @SerializedName("pair")
    public PairSettings pair = new PairSettings();
    @Expose
    @SerializedName("account")
    public AccountSettings account = new AccountSettings();

public class PairSettings {
@Expose
@SerializedName("select.number")
public int selectNumber = 0;

}

public class AccountSettings {
@Expose
@SerializedName("role")
public int role = 1;
}

}
