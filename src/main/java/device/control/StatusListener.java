/*
 * Callback that receives an integer status value.
 */
package device.control;

public interface StatusListener {
    void onStatus(int status);
}
