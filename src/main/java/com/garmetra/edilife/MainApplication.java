/*
 * Runs once for each process, before any activity or service starts. It sets up Firebase, reads
 * the phone's id and puts the shared database handle in AppState.
 */
package com.garmetra.edilife;

import android.app.Application;
import android.provider.Settings;

import com.garmetra.edilife.common.db.DatabaseManager;
import com.google.firebase.FirebaseApp;

import app.model.AppState;

/**
 * The application named in the manifest. It keeps the phone's id, which the push service knows
 * this phone by.
 */
public class MainApplication extends Application {
    /**
     * Static, so code without a Context can read it through getPushUserId.
     */
    private static String userId;

    @Override
    public void onCreate() {
        super.onCreate();
        // What the merged manifest's FirebaseInitProvider does before this: Firebase from the
        // settings in res/values/google_services.xml.
        FirebaseApp.initializeApp(this);
        // ANDROID_ID comes from the system's secure settings and is read once per process.
        userId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // A process the geofence service starts opens no page, so the database is set here.
        AppState.databaseManager = DatabaseManager.getInstance(this);
    }

    /**
     * Null until the application is created. Not named getUserId: Context has a hidden int
     * getUserId() that a static method may not hide.
     */
    public static String getPushUserId() {
        return userId;
    }
}
