/*
 * Gson body whose feature member is an empty object, so it serializes as {"feature":{}}.
 */
package feature;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FeatureWrapper {

	@Expose
    @SerializedName("feature")
	public EmptyFeature feature;
	
	public FeatureWrapper() {
		feature = new EmptyFeature();
	}
	
	public class EmptyFeature {
	}
}
