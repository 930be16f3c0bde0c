// Stand-in for Firebase Cloud Messaging's token service (reached through Play services on a phone),
// which can't be reached here: a Robolectric shadow of FirebaseMessaging.getToken(). The
// FirebaseApp and FirebaseMessaging it hangs on are the real ones, made from the app's Firebase
// settings. The first call makes this install a registration token of its own for the app's
// sender id (an installation id and a random part, as the service hands out) and keeps it in the
// app's storage; later calls give the same one, and a new install gets a new one.
package stubs.firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.security.SecureRandom;

@Implements(FirebaseMessaging.class)
public class ShadowFirebaseMessaging {
    private static final SecureRandom RANDOM = new SecureRandom();

    @Implementation
    protected synchronized Task<String> getToken() {
        FirebaseApp app = FirebaseApp.getInstance();
        String sender = app.getOptions().getGcmSenderId();
        if (sender == null) {
            return Tasks.forException(new IOException("MISSING_SENDER_ID"));
        }
        SharedPreferences store = app.getApplicationContext().getSharedPreferences("stubs.firebase.tokens", Context.MODE_PRIVATE);
        String token = store.getString(sender, null);
        if (token == null) {
            // an installation id: 16 random bytes whose first four bits are 0111, 22 characters
            byte[] fid = random(16);
            fid[0] = (byte) (0x70 | (fid[0] & 0x0F));
            token = encode(fid).substring(0, 22) + ":APA91b" + encode(random(105));
            store.edit().putString(sender, token).commit();
        }
        return Tasks.forResult(token);
    }

    private static byte[] random(int n) {
        byte[] bytes = new byte[n];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
