// Stand-in for Play services' location settings check (LocationServices.SettingsApi), which isn't
// on this host: a Robolectric shadow of the API's implementation in play-services-location. It
// answers from the phone's location setting, through the PendingResult's callback on the main
// looper: SUCCESS when location is on, else RESOLUTION_REQUIRED with the prompt that asks the user
// to turn it on (another app's screen; the host answers it: the start command's location: step).
package stubs.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.google.android.gms.internal.location.zzbm")
public class ShadowSettingsApi {
    /** The action of the prompt's screen. */
    public static final String PROMPT = "com.google.android.gms.location.settings.CHECK_SETTINGS";

    @Implementation
    protected PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        Context app = RuntimeEnvironment.getApplication();
        LocationManager phone = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = phone.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = phone.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        System.out.println("location settings stand-in: location " + (phone.isLocationEnabled() ? "on" : "off, the prompt to turn it on"));
        Status status = phone.isLocationEnabled() ? Status.RESULT_SUCCESS
                : new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, null,
                        PendingIntent.getActivity(app, 0, new Intent(PROMPT), PendingIntent.FLAG_IMMUTABLE));
        return PendingResults.immediatePendingResult(new LocationSettingsResult(status,
                new LocationSettingsStates(gps, network, false, true, true, false)));
    }
}
