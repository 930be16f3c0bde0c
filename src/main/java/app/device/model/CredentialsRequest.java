package app.device.model;

import android.util.Base64;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Sends the name in plain text and the password Base64-encoded, both under "basic".
 */
public class CredentialsRequest {

	/**
	 * Basic configuration.
	 */
	@Expose
	@SerializedName(value = "basic")
	public Credentials basic = new Credentials();

	/**
	 * Sets the name.
	 *
	 * @param name the new name
	 */
	public void setName(String name) {
		this.basic.name = name;
	}

	/**
	 * Sets the password, Base64 encoded.
	 *
	 * @param password the new password
	 */
	public void setPassword(String password) {
		// getBytes() uses the platform default charset, and NO_WRAP keeps the output on one line.
		// A null password throws NullPointerException.
		this.basic.password = Base64.encodeToString(password.getBytes(), Base64.NO_WRAP);
	}

	/**
	 * Credentials.
	 */
	public class Credentials {

		@Expose
		@SerializedName("name")
		public String name;

		/**
		 * Password, Base64 encoded.
		 */
		@Expose
		@SerializedName("password")
		public String password;
	}
}
