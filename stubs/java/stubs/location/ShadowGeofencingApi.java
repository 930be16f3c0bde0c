// Stand-in for Play services' geofencing (LocationServices.GeofencingApi), which isn't on this
// host: a Robolectric shadow of the API's implementation in play-services-location. It keeps the
// fences added, each with the PendingIntent they were added with (a fence added again under its
// id replaces the old one), and removes those of a PendingIntent; both answer through the
// PendingResult's callback on the main looper, as Play services do. As there, adding needs the
// fine-location permission (else SecurityException) and the phone's location on (else
// GEOFENCE_NOT_AVAILABLE). Transitions are the host's: the start command's geofence: step hands
// the kept fence to the PendingIntent's service.
package stubs.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingRequest;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.LinkedHashMap;
import java.util.Map;

@Implements(className = "com.google.android.gms.internal.location.zzaf")
public class ShadowGeofencingApi {
    private static final Map<String, Geofence> fences = new LinkedHashMap<>();
    private static final Map<String, PendingIntent> intents = new LinkedHashMap<>();

    @Implementation
    protected PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent intent) {
        Context app = RuntimeEnvironment.getApplication();
        if (app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("needs " + Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (!((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).isLocationEnabled()) {
            return PendingResults.immediatePendingResult(new Status(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
        }
        for (Geofence fence : request.getGeofences()) {
            fences.put(fence.getRequestId(), fence);
            intents.put(fence.getRequestId(), intent);
        }
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    @Implementation
    protected PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent intent) {
        intents.values().removeIf(intent::equals);
        fences.keySet().retainAll(intents.keySet());
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    /** The fence kept under that request id, or null. */
    public static Geofence fence(String id) {
        return fences.get(id);
    }

    @Resetter
    public static void reset() {
        fences.clear();
        intents.clear();
    }
}
