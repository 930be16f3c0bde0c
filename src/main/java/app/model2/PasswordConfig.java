/*
 * Wraps the "password" key of a "basic" object. setPassword fills that key with a Base64 encoding
 * of the given text.
 */
package app.model2;

import android.util.Base64;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PasswordConfig {
    @SerializedName("basic")
    @Expose
    public BasicPasswordSection basic = new BasicPasswordSection();

    /**
     * Encodes the string's bytes in the platform default charset with NO_WRAP, so no line breaks
     * enter the JSON value. For example, "abc" becomes "YWJj", and a null argument throws
     * NullPointerException.
     */
    public void setPassword(String newPassword) {
        basic.password = Base64.encodeToString(newPassword.getBytes(), Base64.NO_WRAP);
    }

    public class BasicPasswordSection {
        @SerializedName("password")
        @Expose
        public String password = "";
    }
}
