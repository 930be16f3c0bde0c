/*
 * Keeps the app language, a start mode and a list of locations in the package-named private
 * SharedPreferences. Locations live in the caller's LocationList: each mutator changes that object
 * in place and then rewrites the whole list as one JSON string under LOCATION. All public methods
 * are synchronized on the class, so getLocations can call addLocation under the same lock.
 * Language, start mode and addLocation write with commit, which blocks until stored, while remove,
 * move and save use apply.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;

import com.garmetra.edilife.R;

import app.device.model.JsonUtils;
import app.device.model.LocationList;

public class AppPreferences {
	
	private static final String PREF_KEY_LANGUAGE = "LANGUAGE";
	private static final String PREF_KEY_STARTMODE = "STARTMODE";
	
	private static final String PREF_KEY_LOCATION = "LOCATION";
	
	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(context.getPackageName(),
				Context.MODE_PRIVATE);
	}
	

	synchronized public static void addLocation(Context context, LocationList locations, LocationList.Location2 location){
		// An id is made from the current time in milliseconds when none is set; two adds in the
		// same millisecond receive the same id.
		if (location.id == null || location.id.length() == 0) {
			location.id = Long.toString(System.currentTimeMillis());
		}
		locations.location.add(location);

		String jsonString = JsonUtils.toJson(locations);

		SharedPreferences.Editor editor = getPreferences(context).edit();
		if (editor != null) {
			editor.putString(PREF_KEY_LOCATION, jsonString);
			editor.commit();
		}
	}

	synchronized public static int removeLocation(Context context, LocationList locations, String id){
		// Linear search by id; id must be non-null because equals is called on it. When nothing
		// matches, index ends equal to the list size.
		int index = 0;

		while(index < locations.location.size()){
			if(id.equals(locations.location.get(index).id)) {
				break;
			}
			index++;
		}

		// True only when the loop stopped on a match; the removed position is returned, and -1
		// means no location had that id.
		if(locations.location.size() > index){
			locations.location.remove(index);
			
			String jsonString = JsonUtils.toJson(locations);

			SharedPreferences.Editor editor = getPreferences(context).edit();
			if (editor != null) {
				editor.putString(PREF_KEY_LOCATION, jsonString).apply();
			}
			
			return index;
		}
		
		return -1;
	}

	synchronized public static String getLanguage(Context context) {
		
		// Null until setLanguage has stored a value.
		return getPreferences(context).getString(PREF_KEY_LANGUAGE, null);
	}

	synchronized public static LocationList getLocations(Context context){

		String locationJson = getPreferences(context).getString(PREF_KEY_LOCATION, null);

		LocationList locations = null;

		// First read: one default location with the m_living_room name, centred text and
		// background 3 is created and saved through addLocation, which also gives it an id.
		if (locationJson == null) {

			locations = new LocationList();

			LocationList.Location2 defaultLocation = locations.new Location2();
			defaultLocation.name = context.getResources().getString(R.string.m_living_room);
			defaultLocation.txtGravity = Gravity.CENTER;
			defaultLocation.background = 3;

			addLocation(context, locations, defaultLocation);

		} else {
			// Otherwise the stored JSON is turned back into a LocationList by JsonUtils.parseJson.
			locations = JsonUtils.parseJson(locationJson, LocationList.class);
		}

		return locations;
	}

	synchronized public static int getStartMode(Context context) {
		// 0 when no start mode has been stored.
		return getPreferences(context).getInt(PREF_KEY_STARTMODE, 0);
	}

	synchronized public static void moveLocation(Context context, LocationList locations, int startPos, int endPos){

		// endPos counts positions after the removal, e.g. moving 0 to 2 in [A, B, C] gives [B, C,
		// A]; an index outside the list throws IndexOutOfBoundsException.
		LocationList.Location2 srcLocation = locations.location.get(startPos);
		locations.location.remove(startPos);
		locations.location.add(endPos, srcLocation);

		String jsonString = JsonUtils.toJson(locations);

		SharedPreferences.Editor editor = getPreferences(context).edit();
		if (editor != null) {
			editor.putString(PREF_KEY_LOCATION, jsonString).apply();
		}
	}

	synchronized public static void setLanguage(Context context, String language) {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		if (editor != null) {
			editor.putString(PREF_KEY_LANGUAGE, language);
			editor.commit();
		}
	}

	synchronized public static void setStartMode(Context context, int mode){
		SharedPreferences.Editor editor =  getPreferences(context).edit();
		
		if(editor != null){
			editor.putInt(PREF_KEY_STARTMODE, mode);
			editor.commit();
		}
	}
	
	/**
	 * Writes the list as it stands, for callers that changed it directly.
	 */
	synchronized public static void saveLocations(Context context, LocationList locations) {
		String jsonString = JsonUtils.toJson(locations);

		SharedPreferences.Editor editor = getPreferences(context).edit();
		if (editor != null) {
			editor.putString(PREF_KEY_LOCATION, jsonString).apply();
		}
	}

}
