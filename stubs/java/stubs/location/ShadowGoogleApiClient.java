// Stand-in for the connection to Play services that a GoogleApiClient makes (Play services aren't
// on this host): a Robolectric shadow of the client GoogleApiClient.Builder builds (play-services-
// base's internal class). connect() connects at once and reports it, as Play services do, on the
// main looper to the ConnectionCallbacks the app gave the Builder; isConnected() tells whether it
// has connected. The location API calls the client is handed to are ShadowGeofencingApi and
// ShadowSettingsApi.
package stubs.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

@Implements(className = "com.google.android.gms.common.api.internal.zabe")
public class ShadowGoogleApiClient {
    private List<GoogleApiClient.ConnectionCallbacks> callbacks;
    private boolean connected;

    @Implementation
    protected void __constructor__(Context context, Lock lock, Looper looper, ClientSettings settings,
            GoogleApiAvailability availability, Api.AbstractClientBuilder<?, ?> signIn, Map<Api<?>, Boolean> apis,
            List<GoogleApiClient.ConnectionCallbacks> callbacks, List<GoogleApiClient.OnConnectionFailedListener> failed,
            Map<Api.AnyClientKey<?>, Api.Client> clients, int autoManageId, int signInMode, ArrayList<?> apiCallbacks) {
        this.callbacks = new ArrayList<>(callbacks);
    }

    @Implementation
    protected void connect() {
        if (connected) return;
        // isConnected() turns true at once, before the callbacks run, and the
        // OnConnectionFailedListeners are never called. A real client reports connected only after
        // the connection to Play services is made.
        connected = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (GoogleApiClient.ConnectionCallbacks c : callbacks) c.onConnected(null);
        });
    }

    @Implementation
    protected boolean isConnected() {
        return connected;
    }
}
