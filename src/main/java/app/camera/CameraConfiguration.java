/*
 * Picks the camera preview size that best fits the screen from the sizes the camera reports. A
 * preview width is compared with the screen height, and a preview height with the screen width.
 * Sizes under 320×480 pixels are skipped. An exact fit is returned at once; otherwise the closest
 * size wins.
 */
package app.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.util.Log;

import java.util.List;
import java.util.regex.Pattern;

public final class CameraConfiguration {

    private static final Pattern SEMICOLON_PATTERN = Pattern.compile(";");

    public static Point choosePreviewSize(Camera.Parameters parameters, Point screenResolution) {
        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        // A missing list yields null, which is distinct from the (0,0) result returned when no
        // size qualifies.
        if (supportedPreviewSizes == null) return null;

        // The size list is only built into a string when INFO logging is on for this tag.
        if (Log.isLoggable("CameraConfiguration", Log.INFO)) {
            StringBuilder previewSizesString = new StringBuilder();
            for (Camera.Size supportedPreviewSize : supportedPreviewSizes) {
                previewSizesString.append(supportedPreviewSize.width).append('x').append(supportedPreviewSize.height).append(' ');
            }
            Log.i("CameraConfiguration", "Supported preview sizes: " + previewSizesString);
        }

        // Find the size closest to the screen resolution (width matched against screen height)
        int smallestDif = Integer.MAX_VALUE;
        Point bestSize = new Point(0, 0);

        for (Camera.Size size : supportedPreviewSizes) {
            int realWidth = size.width;
            int realHeight = size.height;
            int resolution = realWidth * realHeight;
            // The floor is 153600 pixels, so 320x240 (76800) is skipped while 480x320 passes.
            if (resolution < 320 * 480) {
                // Skip small sizes
                continue;
            }

            // Example with a 1080x1920 screen (x=1080, y=1920): 1920x1080 scores 0 and returns,
            // while 1280x720 scores 640+360=1000.
            int dif = Math.abs(realWidth - screenResolution.y) + Math.abs(realHeight - screenResolution.x);
            if (dif == 0) {
                bestSize.set(realWidth, realHeight);
                return bestSize;
            }
            // A strict comparison keeps the earliest size among equal scores.
            if (dif < smallestDif) {
                bestSize.set(realWidth, realHeight);
                smallestDif = dif;
            }
        }

        return bestSize;
    }
}
