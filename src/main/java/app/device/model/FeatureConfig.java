/*
 * Gson holder that nests a single "power.switch" int, starting at 0, inside a "feature" object
 * created eagerly.
 */
package app.device.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FeatureConfig {
	
	@Expose
	@SerializedName("feature")
	public FeatureSwitch feature = new FeatureSwitch();

	/**
	 * Features switch.
	 */
	public class FeatureSwitch {

		/**
		 * Power switch.
		 */
		@Expose
		@SerializedName("power.switch")
		public int powerSwitch = 0;
	}
}
