package com.garmetra.edilife;

import android.app.Application;
import android.provider.Settings;

/**
 * The application named in the manifest. It keeps the phone's id, which the push service knows
 * this phone by.
 */
public class MainApplication extends Application {
    private static String userId;

    @Override
    public void onCreate() {
        super.onCreate();
        userId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Null until the application is created. Not named getUserId: Context has a hidden int
     * getUserId() that a static method may not hide.
     */
    public static String getPushUserId() {
        return userId;
    }
}
