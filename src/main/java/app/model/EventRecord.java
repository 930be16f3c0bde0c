/*
 * Gson-mapped event entry; type defaults to -1 so a missing key differs from a real 0.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EventRecord {

	@Expose @SerializedName("date")
	public String date="";
	@Expose @SerializedName("type")
	public int type=-1;
	@Expose @SerializedName("rec.path")
	public String recPath="";
	@Expose @SerializedName("img.path")
	public String imgPath="";
	
	public byte[] thumbnail;
	
	public EventRecord(){
		
	}

}
