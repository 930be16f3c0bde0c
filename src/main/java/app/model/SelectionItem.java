/*
 * Gson-mapped selectable entry; "enselect" fills enabled, and every field defaults to 0 or "".
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SelectionItem {
	
	@Expose @SerializedName("enselect")
	public int enabled=0;
	@Expose @SerializedName("index")
	public int index=0;
	@Expose @SerializedName("name")
	public String name="";
	@Expose @SerializedName("path")
	public String path="";

	
	public SelectionItem(){
		
	}
}
