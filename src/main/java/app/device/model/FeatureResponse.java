/*
 * Gson model for a {"feature":{"upgrade":...}} reply; both objects start non-null, and upgrade
 * stays null until a value is set.
 */
package app.device.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FeatureResponse {

	@Expose
	@SerializedName("feature")
	public UpgradeFeature feature = new UpgradeFeature();

	public class UpgradeFeature {
		@Expose
		@SerializedName("upgrade")
		public String upgrade = null;
	}

}
