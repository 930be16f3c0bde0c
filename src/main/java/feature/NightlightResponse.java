/*
 * Gson model of a nightlight feature reply; enable defaults to 0, and each dotted name is one
 * literal JSON key, not a nested path.
 */
package feature;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NightlightResponse {
	
	@Expose
	@SerializedName("feature")
	public NightlightFeature feature = new NightlightFeature();
	
	public class NightlightFeature {
		
		@Expose
		@SerializedName("nightlight.enable")
		public int enable = 0;

		@Expose
		@SerializedName("nightlight.color")
		public String color;
	}

}
