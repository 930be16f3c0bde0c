/*
 * Callback reporting the current amount transferred against the total file size.
 */
package device.control;

public interface ProgressListener {
    void onProgress(int currentSize, int fileSize);
}
