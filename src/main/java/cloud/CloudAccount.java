/*
 * Gson shape of the linked account. All values sit under one cloud object, and keys with dots in
 * them are single key names, not nested paths.
 */
package cloud;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The linked cloud account (custom ID 101): the provider type and its id and token.
 */
public class CloudAccount {

    @Expose
    @SerializedName("cloud")
    public Account data = new Account();

    public class Account {
        @Expose
        @SerializedName("type")
        public int type = -1;

        @Expose
        @SerializedName("dropbox.id")
        public String dropboxId = "";

        @Expose
        @SerializedName("dropbox.token")
        public String dropboxToken = "";

        @Expose
        @SerializedName("google.id")
        public String googleId = "";

        @Expose
        @SerializedName("google.token")
        public String googleToken = "";
    }
}
