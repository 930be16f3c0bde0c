/*
 * Gson data model holding a username and password under "basic"; both strings start null, and Gson
 * by default omits null fields when writing.
 */
package app.device.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoginConfig
{
    public class Credentials
    {
        @Expose @SerializedName("username")
        public String username;

        @Expose @SerializedName("password")
        public String password;
    }

    @Expose @SerializedName("basic")
    public Credentials basic = new Credentials();
}
