/*
 * Plain holder of device default values, with a five-second-style delay string and state "0".
 */
package app.defaults;

import java.util.List;

public class DeviceDefaults {

    public String name = null;

    public String type = null;

    public String delay = "5000";

    public List<String> tags = null;

    public String state = "0";
}
