/*
 * Gson holder for a "location" array whose entries each carry an id, a name, a background int and
 * a text gravity int. The list starts empty rather than null, so a new instance can be iterated or
 * added to directly.
 */
package app.device.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * List of device locations.
 */
public class LocationList {

    @Expose
    @SerializedName(value = "location")
    public List<Location2> location = new ArrayList<Location2>();

    /**
     * Device location.
     */
    public class Location2 {

        @Expose
        @SerializedName(value = "id")
        public String id;

        @Expose
        @SerializedName(value = "name")
        public String name;

        @Expose
        @SerializedName(value = "background")
        public int background;

        @Expose
        @SerializedName(value = "txt.gravity")
        public int txtGravity;
    }
}
