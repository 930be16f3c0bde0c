/*
 * Runs a settings page that turns a geofence on or off for the open camera, lets the user pick its
 * radius from 100, 150 or 200 metres, shows it on a Google map with a draggable centre, and
 * registers fences through Play services location. Settings are read from the device database rows
 * into appState at start, and toggles, drags and spinner picks are written back through
 * setNewDataToDB. Every registration goes through addGeofences, which rebuilds the whole fence
 * list for all qualifying devices and submits it with one shared PendingIntent. Results come back
 * asynchronously to onResult, RemoveCallback or DefaultCallback, which update the flags, storage
 * and map. The page is a singleton built by getInstance, and its constructor runs initView's fixed
 * setup order.
 */
package com.garmetra.edilife.ipcam.page;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ui.adapter.NumberSpinnerAdapter;
import app.model.AppLog;
import app.model.AppState;
import app.device.store.DeviceInfo;

import com.garmetra.edilife.R;
import com.garmetra.edilife.ipcam.GeofenceTransitionsIntentService;
import com.garmetra.edilife.ipcam.HomeActivity;
import com.garmetra.edilife.ipcam.widget.SpinnerCustom;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GeofenceAPIPage extends MyFrameLayout implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status> {
    /**
     * Tag for the diagnostic logs; all of them are written at error level.
     */
    private String							logTag = "GeofenceAPIPage";
    /**
     * Gates most diagnostic logs. The singleton message in getInstance and the map and old-parent
     * messages log whatever its value.
     */
    private Boolean							debugEnabled = true;
    private MainFrame					mainFrame;
    private Context				            appContext;
    /**
     * Shared page held by getInstance until clearInstance drops it; the next getInstance then
     * builds a fresh page and runs initView again.
     */
    private static GeofenceAPIPage instance;
    private LinearLayout				subLayout;
    private ImageButton					enableButton;
    private ImageButton					pushButton;
    private SpinnerCustom				distanceSpinner;
    private LinearLayout				distanceLayout;
    /**
     * Whether the open camera's fence is switched on; drives the enable switch and the visibility
     * of subLayout.
     */
    private boolean							geofenceEnabled;
    /**
     * Whether notifications for the fence are on; distance picks and marker drags re-register
     * fences only while this is true.
     */
    private boolean							geofencePushed;
    private GoogleApiClient		googleApiClient;
    /**
     * Index into distances of the chosen radius. The registered radius, the drawn circle and the
     * stored distance all read this index.
     */
    private int								distanceIndex = 0;
    /**
     * Selectable radii in metres. bindViews maps a stored distance onto an index here.
     */
    private int[]							distances = {100,150,200};
    private LocationManager			locationManager;
    /**
     * Reused list, cleared and refilled on every addGeofences call.
     */
    private ArrayList<Geofence>	geofences;
    /**
     * Best last known fix, used as the fence centre when no coordinates are stored.
     */
    private Location						lastLocation;
    /**
     * Circle from the latest drawGeofence; the marker drag listener hides it, moves it and shows
     * it again.
     */
    private com.google.android.gms.maps.model.Circle geofenceCircle;
    private Resources						resources;
    /**
     * Receives the outcome of removeGeofences.
     */
    private RemoveCallback			removeCallback	= new RemoveCallback();
    /**
     * Receives the outcome of the re-add that addGeofences submits when disabling.
     */
    private DefaultCallback			addCallback		= new DefaultCallback();
    /**
     * Set once initView has finished its setup sequence.
     */
    private boolean							initialized = false;
    private HomeActivity				homeActivity;
    private GoogleMap				googleMap = null;
    private View rootView;

    /**
     * A local broadcast with this action removes every fence registered through the shared
     * PendingIntent; initView registers this receiver.
     */
    private BroadcastReceiver geofenceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action.remove.geofence.api")) {
                removeGeofences();
            }
        }
    };

    /**
     * Views use the frame's context, while PendingIntents and the API client use the application
     * context. Calling initView here means a constructed page is already wired and its client is
     * connecting.
     */
    public GeofenceAPIPage(MainFrame mainFrame, HomeActivity homeActivity) {
        super(mainFrame.getContext());
        this.mainFrame			= mainFrame;
        this.appContext				= homeActivity.getApplicationContext();
        this.homeActivity		= homeActivity;
        initView();
    }

    /**
     * Rebuilds the fence list for every device from getDeviceList and submits it. The current
     * device gets a fence only when enableGeofence is true. Every other device gets one when both
     * its enable and notify flags pass isValueOne. Returns false only on SecurityException; true
     * means a request was submitted, and its outcome arrives later through onResult, addCallback
     * or RemoveCallback.
     */
    private boolean addGeofences(final boolean enableGeofence) {
        if (geofences == null)geofences = new ArrayList<Geofence>();
        geofences.clear();
        // The spinner position indexes distances directly, so position 2 gives 200 metres; this
        // value is only logged.
        int distanceValue = distances[distanceSpinner.getSelectedItemPosition()];
        if(debugEnabled)Log.e(logTag,"distance set="+distanceValue);
        List<DeviceInfo> deviceList = getDeviceList();
        for (int i=0;i<deviceList.size();i++){
            DeviceInfo device = deviceList.get(i);
            // The MAC comparison ignores letter case.
            if (device.mac.equalsIgnoreCase(AppState.deviceMac)){
                if (enableGeofence){
                    double latitude = 0.0;
                    double longitude = 0.0;
                    // Stored coordinates take priority over the last known fix. With neither, the
                    // fence is centred at 0.0, 0.0.
                    if(appState.geofenceLatitude!=null&&appState.geofenceLongitude!=null&&appState.geofenceLatitude.length()>=1&&appState.geofenceLongitude.length()>=1){
                        latitude = Double.parseDouble(appState.geofenceLatitude);
                        longitude = Double.parseDouble(appState.geofenceLongitude);
                    }else{
                        if (lastLocation!=null){
                            latitude  = lastLocation.getLatitude();
                            longitude = lastLocation.getLongitude();
                        }
                    }
                    // A request id is "name::mac" (cameraName::deviceMac for the current
                    // device), which the service splits. Re-adding under an existing id replaces
                    // that fence instead of duplicating it.
                    String id = AppState.cameraName+"::"+AppState.deviceMac;
                    Geofence fence = new Geofence.Builder()
                            .setRequestId(id)
                            .setCircularRegion(latitude,longitude, distances[distanceIndex])
                            .setExpirationDuration(1187194880)
                            .setTransitionTypes(
                                    Geofence.GEOFENCE_TRANSITION_ENTER |
                                            Geofence.GEOFENCE_TRANSITION_EXIT)
                            .build();
                    geofences.add(fence);
                }
            }else{
                // Other devices use their own stored radius and coordinates. There is no
                // empty-string check before parsing here.
                if(isValueOne(device.geofenceEnable)&&isValueOne(device.geofenceNotify)){
                    double latitude 	= Double.parseDouble(device.geofenceLatitude);
                    double longitude = Double.parseDouble(device.geofenceLongitude);
                    Geofence fence = new Geofence.Builder()
                            .setRequestId(device.name+"::"+device.mac)
                            .setCircularRegion(latitude,longitude, device.geofenceDistance)
                            .setExpirationDuration(1187194880)
                            .setTransitionTypes(
                                    Geofence.GEOFENCE_TRANSITION_ENTER |
                                            Geofence.GEOFENCE_TRANSITION_EXIT)
                            .build();
                    geofences.add(fence);
                }
            }
        }
        // Turning off with nothing left to register removes all fences. Turning off while other
        // devices still qualify removes every fence of the shared PendingIntent and re-adds only
        // theirs, with the result going to addCallback.
        if (geofences.size()<=0&&!enableGeofence){
            return removeGeofences();
        }
        GeofencingRequest.Builder builder;
        try {
            builder = new GeofencingRequest.Builder();
            // The transition constants share values with the initial-trigger flags, so the service
            // also fires at registration time if the device is already inside (enter) or outside
            // (exit) a fence.
            builder.setInitialTrigger(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
            builder.addGeofences(geofences);
            Intent       intent   = new Intent(appContext, GeofenceTransitionsIntentService.class);
            // Uses the same service Intent and request code 0 as removeGeofences, so both calls
            // refer to the same PendingIntent. FLAG_MUTABLE lets Play services add the transition
            // extras when it fires.
            PendingIntent pending = PendingIntent.getService(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            if (enableGeofence){
                LocationServices.GeofencingApi.addGeofences(googleApiClient, builder.build(), pending).setResultCallback(this);
            }else{
                // Only the add's result is observed; the remove's result is not.
                LocationServices.GeofencingApi.removeGeofences(googleApiClient, pending);
                LocationServices.GeofencingApi.addGeofences(googleApiClient, builder.build(), pending).setResultCallback(addCallback);
            }
        }catch (SecurityException e){
            if (debugEnabled)Log.e(logTag,"addGeoFenceFunction securityException="+e);
            return false;
        }
        return true;
    }

    /**
     * Returns true when the GPS or the network provider is enabled. When both are off, every call
     * shows a new non-cancelable dialog: yes opens the system location settings and no dismisses
     * it. Callers treat false as a reason to abort and revert.
     */
    private boolean isLocationServiceOn(){
        final LocationManager manager = (LocationManager) homeActivity.getSystemService(Context.LOCATION_SERVICE);
        if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(homeActivity);
            builder.setMessage(getResources().getText(R.string.ic_location_err_msg))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getText(R.string.m_yes),
                            (dialog, id) -> openLocationSettings(dialog, id))
                    .setNegativeButton(getResources().getText(R.string.m_no),
                            (dialog, id) -> cancelDialog(dialog, id));
            final AlertDialog alert = builder.create();
            alert.show();
            return false;
        }
        return true;
    }

    /**
     * Drops the singleton so the next getInstance builds a new page.
     */
    public static void clearInstance() {
        instance = null;
    }

    /**
     * Applies a new notify state. True re-registers with the current device's fence included;
     * false re-registers only the other devices' fences, or removes all fences if none qualify. If
     * submission fails, the flag flips back and an error is shown; success is handled by the
     * callbacks.
     */
    private void pushGeofenceState(boolean isChecked){
        if(debugEnabled)Log.e(logTag,"geofencePushFunction=" + isChecked);
        this.geofencePushed = isChecked;
        if (this.geofencePushed){
            if (!addGeofences(true)){
                this.geofencePushed = !this.geofencePushed;
                showError(getResources().getString(R.string.error));
            }
        }else{
            if (!addGeofences(false)){
                this.geofencePushed = !this.geofencePushed;
                showError(getResources().getString(R.string.error));
            }
        }
    }

    /**
     * Creates the page on the first call; later calls ignore both arguments and return the
     * existing page.
     */
    public static GeofenceAPIPage getInstance(MainFrame mainFrame, HomeActivity homeActivity) {
        if (null == instance) {
            Log.e("GeofencePage","SingleTon get new");
            instance = new GeofenceAPIPage(mainFrame,homeActivity);
        }
        return instance;
    }

    // The rows of every 5160 camera with their geofence settings. The AppState fields are the
    // open camera's, so other cameras' settings are read from their rows.
    private List<DeviceInfo> getDeviceList() {
        List<DeviceInfo> dbList = AppState.databaseManager.getDevices();
        List<DeviceInfo> list = new ArrayList<>();
        for (int i = 0; i<dbList.size(); i++) {
            if (dbList.get(i).modelName.contains("5160")) {
                list.add(dbList.get(i));
            }
        }
        return list;
    }

    /**
     * Picks the most accurate cached fix across the enabled providers, where a lower getAccuracy
     * radius wins: a gps fix at 12 m beats a network fix at 30 m. Returns null with no location
     * permission, no enabled provider or no cached fix.
     */
    private Location getLastKnownLocation() {
        List<String> providers = locationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            // Give up when no location permission is granted.
            if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED){
                return null;
            }
            Location l = locationManager.getLastKnownLocation(provider);
            String s = String.format("last known location, provider: %s, location: %s", provider, l);
            if(debugEnabled)Log.e(logTag, s);
            if (l == null) {
                continue;
            }
            // The first non-null fix seeds bestLocation. On equal accuracy the earlier provider is
            // kept.
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                String ss = String.format("found best last known location: %s", l);
                if(debugEnabled)Log.e(logTag, ss);
                bestLocation = l;
            }
        }
        if (bestLocation == null) {
            return null;
        }
        logLocation(bestLocation);
        return bestLocation;
    }

    /**
     * Logs the coordinates, or a failure message when the fix is null.
     */
    private void logLocation(Location bestLocation) {
        if(bestLocation !=null) {
            Double longitude = bestLocation.getLongitude();
            Double latitude = bestLocation.getLatitude();
            if(debugEnabled)
                Log.e(logTag, "longitude=" + longitude + ",latitude=" + latitude);
        }else if(debugEnabled){
            Log.e(logTag, "無法定位座標");
        }
    }

    /**
     * Order matters: the layout must be inflated before bindViews() looks up views. initLocation()
     * sets lastLocation and resources, loadDeviceInfo() the stored settings, before bindViews() and
     * drawGeofence() use them. The client must exist before connect().
     */
    private void initView(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.remove.geofence.api");
        // Registered with the frame's LocalBroadcastManager, so only local broadcasts reach
        // removeGeofences through this receiver.
        LocalBroadcastManager.getInstance(mainFrame.getContext()).registerReceiver(geofenceReceiver, filter);
        LayoutInflater inflater = LayoutInflater.from(mainFrame.getContext());
        // A view kept from an earlier inflation is detached from its parent before inflating
        // again.
        if (rootView != null) {
            Log.e(logTag, "have old parent");
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        try {
            // With attachToRoot true, inflate adds the layout to this page and returns the page
            // itself. An InflateException is swallowed, and the later view lookups then find
            // nothing.
            rootView = inflater.inflate(R.layout.ic_geofence_page, this, true);
        } catch (InflateException ignore) {}
        initLocation();
        loadDeviceInfo();
        bindViews();
        createApiClient();
        // connect is asynchronous. onConnected only logs, and the enable handler checks
        // isConnected before each submission.
        googleApiClient.connect();
        initialized = true;
    }

    /**
     * Opens the system location settings through the activity's result launcher.
     */
    private void openLocationSettings(DialogInterface dialog, int id) {
        final Intent intent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
        homeActivity.authResultLauncher.launch(intent);
    }

    private static void cancelDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * Keeps the map for drawGeofence. It draws and centres only when the fence is on and neither
     * coordinate is 0 or -1.0, so the 0.0 default from bindViews draws nothing.
     */
    private void onMapReady(double latitude, double longitude, GoogleMap googleMap) {
        Log.e(logTag, "Map is ready");
        this.googleMap = googleMap;
        if (geofenceEnabled) {
            if(latitude != 0 && latitude != -1.0 && longitude != 0 && longitude != -1.0){
                drawGeofence(latitude, longitude, true);
            }
        }
    }

    /**
     * Flips the notify flag first. Turning it on with location off flips it back, since
     * isLocationServiceOn has already shown its dialog; every other case goes to
     * pushGeofenceState. Turning notifications off does not require location.
     */
    private void onPushClick(View view) {
        this.geofencePushed = !this.geofencePushed;
        if (this.geofencePushed && !isLocationServiceOn()){
            this.geofencePushed = !this.geofencePushed;
        }else{
            pushGeofenceState(this.geofencePushed);
        }
    }

    /**
     * Tapping anywhere in the distance row opens the spinner's dropdown.
     */
    private void onDistanceClick(View view) {
        distanceSpinner.performClick();
    }

    /**
     * Success marks the fence on and notified. Failure clears both flags and shows an error.
     */
    private void onAddStatus(Status addStatus) {
        if (addStatus.isSuccess()){
            updateGeofenceAdded(true);
        }else{
            updateGeofenceAdded(false);
            showError(getResources().getString(R.string.error));
        }
    }

    /**
     * Runs from the view's queue after updateGeofenceAdded has stored the flags. It redraws the
     * circle for the new state without moving the camera, centred on the stored coordinates, else
     * the last fix, else 0.0, 0.0.
     */
    private void onGeofenceAdded(boolean success) {
        GeofenceAPIPage.this.hidePageWaiting();
        GeofenceAPIPage.this.refreshUi();
        double latitude 	= 0.0;
        double longitude= 0.0;
        if(appState.geofenceLatitude!=null&&appState.geofenceLongitude!=null&&appState.geofenceLatitude.length()>=1&&appState.geofenceLongitude.length()>=1){
            latitude 	= Double.parseDouble(appState.geofenceLatitude);
            longitude = Double.parseDouble(appState.geofenceLongitude);
        }else{
            if (lastLocation!=null){
                latitude  = lastLocation.getLatitude();
                longitude = lastLocation.getLongitude();
            }
        }
        if (success){
            GeofenceAPIPage.this.drawGeofence(latitude, longitude, false);
        }
    }

    /**
     * Used by resetGeofence after it has stored its values.
     */
    private void refreshState() {
        GeofenceAPIPage.this.hidePageWaiting();
        GeofenceAPIPage.this.refreshUi();
    }

    /**
     * Copies the open camera's geofence columns into appState; when several rows match, the last
     * one wins. It must run before bindViews reads appState.
     */
    private void loadDeviceInfo() {
        if(debugEnabled)Log.e(logTag,"set DB to DeviceInformation");
        List<DeviceInfo> dbList = AppState.databaseManager.getDevices();
        for(int i=0;i<dbList.size();i++){
            // A row is used only when it is the open camera's (its duid) and its model
            // (modelName) contains "5160".
            if(dbList.get(i).duid.equals(AppState.duid)&&AppState.modelName.contains("5160")){
                if(debugEnabled)Log.e(logTag,"set DB to DeviceInformation, init 5160 GeoFence data");
                appState.geofenceEnable   	= dbList.get(i).geofenceEnable;
                appState.geofenceDistance  = dbList.get(i).geofenceDistance;
                appState.geofenceNotify   	= dbList.get(i).geofenceNotify;
                appState.geofenceLatitude   = dbList.get(i).geofenceLatitude;
                appState.geofenceLongitude   = dbList.get(i).geofenceLongitude;
            }
        }
    }

    /**
     * Turns notifications off and leaves the fence enabled. It stores notify as boolToInt(false)
     * together with the current radius, then refreshes the UI from the view's queue.
     */
    private void resetGeofence() {
        geofencePushed = false;
        setNewDataToDB("nGeofenceNotify", boolToInt(geofencePushed),null);
        setNewDataToDB("nGeofenceDistance",distances[distanceIndex],null);
        post(this::refreshState);
    }

    /**
     * Builds the client once; later calls keep the existing one. Connection callbacks go to this
     * page.
     */
    protected synchronized void createApiClient() {
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(appContext)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    /**
     * Looks up the views and loads the flags and radius index from appState. It then picks a map
     * centre, requests the map, sets the switches and installs the enable, push and distance
     * listeners. It returns right after the lookups if appState is null, and before the listeners
     * if enableButton was not found.
     */
    public void bindViews() {
        enableButton   	= findViewById(R.id.geofence_enable);
        pushButton 		  = findViewById(R.id.geofence_push_button);
        subLayout  	  = findViewById(R.id.geofence_sublayout);
        distanceSpinner	= findViewById(R.id.geofence_distance);
        distanceLayout 	= findViewById(R.id.distance_layout);
        if (appState==null)return;
        double latitude 	= 0.0;
        double longitude= 0.0;
        geofenceEnabled = isValueOne(appState.geofenceEnable);
        geofencePushed 	= isValueOne(appState.geofenceNotify);
        int distanceValue = appState.geofenceDistance;
        distanceIndex = 0;
        // A stored distance of 200 gives index 2. A value of 175 matches nothing and leaves index
        // 0, which is 100 m.
        for (int i=0;i<distances.length;i++){
            if (distanceValue==distances[i]){
                distanceIndex = i;
                break;
            }
        }
        if(appState.geofenceLatitude!=null&&appState.geofenceLongitude !=null&&appState.geofenceLatitude.length()>=1&&appState.geofenceLongitude.length()>=1){
            latitude 	= Double.parseDouble(appState.geofenceLatitude);
            longitude = Double.parseDouble(appState.geofenceLongitude);
        }else{
            // This fallback reads the last fix again and may show the location dialog when both
            // providers are off.
            if (isLocationServiceOn()){
                locationManager = (LocationManager) homeActivity.getSystemService(Context.LOCATION_SERVICE);
                lastLocation = getLastKnownLocation();
                if (lastLocation!=null){
                    latitude 	= lastLocation.getLatitude();
                    longitude= lastLocation.getLongitude();
                }
            }
        }
        final SupportMapFragment mapFragment = (SupportMapFragment)homeActivity.getSupportFragmentManager()
                .findFragmentById(R.id.map);
        if ( mapFragment != null ) {
            // Copies are needed because the lambda can only capture effectively final locals, and
            // latitude and longitude are reassigned above.
            final double mapLatitude = latitude;
            final double mapLongitude = longitude;
            mapFragment.getMapAsync(googleMap -> {
                onMapReady(mapLatitude, mapLongitude, googleMap);
            });
        }else{
            if (homeActivity==null)Log.e(logTag,"HomeActivity is null");
            Log.e(logTag,"mapFragment is null");
        }
        setSwitchState(geofenceEnabled, enableButton);
        setSwitchState(geofencePushed, pushButton);
        setViewVisible(geofenceEnabled, subLayout);
        if (enableButton==null)return;
        enableButton.setOnClickListener(new OnClickListener() {
            // Undoes a failed enable: it flips the flag back and restores the switch and
            // sub-layout. updateGeofenceAdded(false) then clears and stores the flags and redraws.
            private void revert(){
                geofenceEnabled = !geofenceEnabled;
                setSwitchState(geofenceEnabled, enableButton);
                setViewVisible(geofenceEnabled, subLayout);
                updateGeofenceAdded(false);
                showError(getResources().getString(R.string.error));
            }

            @Override
            public void onClick(View v) {
                // On API 23 and later without fine location permission, it requests the permission
                // and returns without toggling, so the user must tap again after granting.
                if (AppLog.sdkVersion >= Build.VERSION_CODES.M){
                    if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)){
                        ActivityCompat.requestPermissions(mainFrame.activity,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},123);
                        return;
                    }
                }
                // The flag is flipped first and checked afterwards. Enabling with location off
                // flips it back and leaves the dialog from isLocationServiceOn on screen.
                geofenceEnabled = !geofenceEnabled;
                if(geofenceEnabled&&!isLocationReady(GeofenceAPIPage.this)){
                    geofenceEnabled = !geofenceEnabled;
                    return;
                }
                // The waiting overlay is hidden by onGeofenceAdded or refreshState through the
                // callbacks, or directly on the not-connected paths.
                showWaitingByType(1);
                if (geofenceEnabled){
                    setSwitchState(geofenceEnabled, enableButton);
                    setViewVisible(geofenceEnabled, subLayout);
                    // Submitting needs a connected client. Otherwise the toggle is undone and a
                    // reconnect is started, and the user has to try again.
                    if (GeofenceAPIPage.getApiClient(GeofenceAPIPage.this).isConnected()){
                        boolean isStateChanged = addGeofencesFor(GeofenceAPIPage.this, true);
                        if (!isStateChanged){
                            // revert is posted so its UI changes run from the view's queue.
                            post(this::revert);
                        }
                    }else{
                        geofenceEnabled = !geofenceEnabled;
                        setSwitchState(geofenceEnabled, enableButton);
                        setViewVisible(geofenceEnabled, subLayout);
                        GeofenceAPIPage.getApiClient(GeofenceAPIPage.this).connect();
                        GeofenceAPIPage.this.hidePageWaiting();
                        showError(getResources().getString(R.string.error));
                    }
                    // After either branch above, a one-off network fix is requested. Its
                    // coordinates are saved to the row, and the map is redrawn and centred on it.
                    LocationManager locationManager = (LocationManager)GeofenceAPIPage.getHomeActivity(GeofenceAPIPage.this).getSystemService(Context.LOCATION_SERVICE);
                    // Returns silently when neither location permission is granted.
                    if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED)
                        return;
                    locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            String latString = String.valueOf(location.getLatitude());
                            String lonString = String.valueOf(location.getLongitude());
                            setNewDataToDB("strGeofenceLatitude", -1, latString);
                            setNewDataToDB("strGeofenceLongitude", -1, lonString);
                            locationManager.removeUpdates(this);
                            drawGeofence(location.getLatitude(), location.getLongitude(), true);
                        }
                        @Override
                        public void onStatusChanged(String provider, int status, Bundle extras) {}
                        @Override
                        public void onProviderEnabled(String provider) {}
                        @Override
                        public void onProviderDisabled(String provider) {}
                    }, null);
                }else if (isLocationReady(GeofenceAPIPage.this)){
                    if (GeofenceAPIPage.getApiClient(GeofenceAPIPage.this).isConnected()){
                        setSwitchState(geofenceEnabled, enableButton);
                        setViewVisible(geofenceEnabled, subLayout);
                        distanceSpinner.setSelection(0);
                        // On success the remaining fences are re-added, and DefaultCallback
                        // settles the flags and storage.
                        boolean isStateChanged = addGeofencesFor(GeofenceAPIPage.this, false);
                        if (!isStateChanged){
                            geofenceEnabled = !geofenceEnabled;
                            setSwitchState(geofenceEnabled, enableButton);
                            setViewVisible(geofenceEnabled, subLayout);
                            showError(getResources().getString(R.string.error));
                        }
                    }else{
                        // Starts a reconnect and reports an error; the user has to try again.
                        GeofenceAPIPage.getApiClient(GeofenceAPIPage.this).connect();
                        GeofenceAPIPage.this.hidePageWaiting();
                        showError(getResources().getString(R.string.error));
                    }
                }else{
                    geofenceEnabled = !geofenceEnabled;
                    GeofenceAPIPage.this.hidePageWaiting();
                }
            }
        });

        pushButton.setOnClickListener(GeofenceAPIPage.this::onPushClick);
        NumberSpinnerAdapter adapter = new NumberSpinnerAdapter(getContext(), 21, distances);
        distanceSpinner.setAdapter(adapter);
        distanceSpinner.setSelection(distanceIndex);
        distanceLayout.setOnClickListener(GeofenceAPIPage.this::onDistanceClick);
        distanceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // clicked marks a pick made by the user and is reset here; any other selection
                // event stops at the return below.
                if (getDistanceSpinner(GeofenceAPIPage.this).clicked) {
                    setDistanceIndex(GeofenceAPIPage.this,position);
                    getDistanceSpinner(GeofenceAPIPage.this).clicked = false;
                    // Refreshes appState from the stored row before its coordinates are read.
                    loadDeviceDistance(GeofenceAPIPage.this);
                }else {
                    return;
                }
                // With no stored coordinates, the last fix fills appState but not the row. With no
                // fix either, nothing is drawn or registered.
                if(appState.geofenceLatitude==null||appState.geofenceLongitude==null||appState.geofenceLatitude.length()<1||appState.geofenceLongitude.length()<1){
                    Log.e(getLogTag(GeofenceAPIPage.this),"location = null");
                    if (getLastLocation(GeofenceAPIPage.this)==null)return;
                    appState.geofenceLatitude = ""+getLastLocation(GeofenceAPIPage.this).getLatitude();
                    appState.geofenceLongitude = ""+getLastLocation(GeofenceAPIPage.this).getLongitude();
                }
                // Redraws with the new radius and centres the camera on the fence.
                drawGeofence(Double.parseDouble(appState.geofenceLatitude), Double.parseDouble(appState.geofenceLongitude), true);
                // With notifications on, re-registering applies the new radius, and on success
                // updateGeofenceAdded stores it. Picking position 1 gives index 1, so the circle,
                // the fence and the stored distance are all 150 m.
                if(isGeofencePushed(GeofenceAPIPage.this)){
                    if(!isLocationReady(GeofenceAPIPage.this)){
                        return;
                    }
                    pushGeofence(GeofenceAPIPage.this,isGeofencePushed(GeofenceAPIPage.this));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void onDataReceived(final int cmdId, int validIndex, final byte[] data, int dataLen) {

    }

    /**
     * Fills locationManager, lastLocation and resources. drawGeofence needs resources for its
     * colours, so this must run before any draw.
     */
    public void initLocation(){
        locationManager = (LocationManager)homeActivity.getSystemService(Context.LOCATION_SERVICE);
        lastLocation = getLastKnownLocation();
        resources = homeActivity.getResources();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        if (debugEnabled)Log.e(logTag,"mGoogleApiClient onConnected");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (debugEnabled)Log.e(logTag,"onConnectionFailed " + result);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects immediately, whatever the cause of the suspension.
        googleApiClient.connect();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onPageLeave() {
        mainFrame.leftButton.setEnabled(false);
        setAction(mainFrame.getContext(), "action.back");
        AppLog.currentPage = 5;
    }

    @Override
    public void loadData() {}

    /**
     * Receives the result of an add that was submitted with this page as its callback, from
     * enabling, pushing, a radius pick or a marker drag. Handling is posted so the UI changes go
     * through the view's queue.
     */
    @Override
    public void onResult(final Status addStatus) {
        if (debugEnabled)  Log.e(logTag,"addStatus="+addStatus);
        post(() -> onAddStatus(addStatus));
    }

    @Override
    public void setBtnStyle(int type){}

    /**
     * Writes one geofence column on every row whose duid is the open camera's and saves each such
     * row. Integer keys use value and the two coordinate keys use content, so callers pass -1 or
     * null for the unused argument. An unrecognised key changes nothing but still saves the row.
     * appState is not updated here.
     */
    public void setNewDataToDB(String object,int value, String content){
        List<DeviceInfo> dbList = AppState.databaseManager.getDevices();
        for(int i=0;i<dbList.size();i++){
            if(dbList.get(i).duid.equals(AppState.duid)){
                if(object.equals("nGeofenceEnable"))
                    dbList.get(i).geofenceEnable= value;
                else if(object.equals("nGeofenceDistance"))
                    dbList.get(i).geofenceDistance			= value;
                else if(object.equals("nGeofenceNotify"))
                    dbList.get(i).geofenceNotify 			= value;
                else if(object.equals("strGeofenceLatitude"))
                    dbList.get(i).geofenceLatitude 		= content;
                else if(object.equals("strGeofenceLongitude"))
                    dbList.get(i).geofenceLongitude 		= content;
                AppState.databaseManager.updateDevice(dbList.get(i));
            }
        }
    }

    @Override
    public void setTitle(){
        mainFrame.titleText.setText(R.string.ic_settings_geofence);
    }

    @Override
    public void onSave() {

    }

    /**
     * Removes every fence registered with the shared PendingIntent, for all devices and not only
     * the current one. The outcome goes to RemoveCallback.
     */
    public boolean removeGeofences() {
        try {
            Intent       intent   = new Intent(appContext, GeofenceTransitionsIntentService.class);
            PendingIntent pending = PendingIntent.getService(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            LocationServices.GeofencingApi.removeGeofences(googleApiClient, pending).setResultCallback(removeCallback);
            return true;
        }catch (SecurityException e){
            if (debugEnabled)Log.e(logTag,"removeGeofences securityException="+e);
            return false;
        }
    }

    private class RemoveCallback implements ResultCallback<Status>  {
        /**
         * On success, if AppState.geofenceEnable passes isValueOne, only notifications are cleared
         * through resetGeofence. Otherwise updateGeofenceAdded(false) clears enable, notify and
         * the radius. In both cases the current enable flag is then written back.
         */
        private void handleRemoveResult(Status removeStatus) {
            if (removeStatus.isSuccess() ) {
                if (isValueOne(AppState.geofenceEnable)){
                    onGeofenceRemoved(GeofenceAPIPage.this);
                }else{
                    updateGeofenceAdded(false);
                }
                setNewDataToDB("nGeofenceEnable", boolToInt(geofenceEnabled), null);
            }else{
                showError(getResources().getString(R.string.error));
            }
        }
        @Override
        public void onResult(final Status removeStatus) {
            if (debugEnabled)Log.e(getLogTag(GeofenceAPIPage.this),"removeStatus=" + removeStatus);
            // Handling is posted so the UI changes go through the view's queue.
            post(() -> handleRemoveResult(removeStatus));
        }
    }

    /**
     * Same outcome as RemoveCallback, and the enable flag is persisted here too.
     */
    private class DefaultCallback implements ResultCallback<Status>  {
        private void handleDefaultResult(Status defaultStatus) {
            // A failed re-add only shows an error and leaves the flags and storage unchanged.
            if (defaultStatus.isSuccess() ) {
                if (isValueOne(AppState.geofenceEnable)){
                    onGeofenceRemoved(GeofenceAPIPage.this);
                }else{
                    updateGeofenceAdded(false);
                }
                setNewDataToDB("nGeofenceEnable", boolToInt(geofenceEnabled), null);
            }else{
                showError(getResources().getString(R.string.error));
            }
        }
        @Override
        public void onResult(Status defaultStatus) {
            if (debugEnabled)Log.e(getLogTag(GeofenceAPIPage.this),"defaultStatus="+defaultStatus);
            post(() -> handleDefaultResult(defaultStatus));
        }
    }

    /**
     * Sets both flags from an outcome and stores all three columns. False stores enable and notify
     * as boolToInt(false) and the distance as 100, from distances[0]. True keeps the current
     * index, so index 2 stores 200. The UI refresh is posted to run afterwards.
     */
    public void updateGeofenceAdded(boolean geofenceAdded) {
        if (debugEnabled)Log.e(logTag,"updateGeofenceAdded="+geofenceAdded);
        if (geofenceAdded) {
            this.geofenceEnabled = true;
            this.geofencePushed= geofenceAdded;
        }else{
            this.geofenceEnabled = false;
            this.geofencePushed = false;
            this.distanceIndex  = 0;
        }
        setNewDataToDB("nGeofenceEnable", boolToInt(this.geofenceEnabled), null);
        setNewDataToDB("nGeofenceNotify", boolToInt(this.geofencePushed), null);
        setNewDataToDB("nGeofenceDistance", distances[distanceIndex], null);
        post(() -> onGeofenceAdded(geofenceAdded));
    }

    /**
     * Copies the flags and radius index into the switches, the sub-layout and the spinner.
     */
    public void refreshUi(){
        setSwitchState(geofenceEnabled, enableButton);
        setSwitchState(geofencePushed, pushButton);
        setViewVisible(geofenceEnabled, subLayout);
        // This setSelection does not re-register, because clicked is false for programmatic
        // changes.
        distanceSpinner.setSelection(distanceIndex);
    }

    @Override
    public void updatePage(){
        // Looks up the page index by this class's simple name.
        AppLog.currentPage = getPageIndex(this.getClass().getSimpleName());
    }

    /**
     * Does nothing until onMapReady has stored a map. Clearing the map removes the previous marker
     * and circle, so one of each is shown. The circle takes its radius from distanceIndex, so a
     * new pick followed by a redraw resizes it.
     */
    public void drawGeofence(double latitude,double longitude,boolean updateMap) {
        if (googleMap==null)return;
        googleMap.clear();
        LatLng clickedLatLong = new LatLng(latitude,longitude);
        googleMap.addMarker(new MarkerOptions().draggable(true).position(clickedLatLong));
        geofenceCircle = googleMap.addCircle(new CircleOptions()
                .center(clickedLatLong)
                .radius(distances[distanceIndex])
                .strokeColor(resources.getColor(R.color.color_trans_red))
                .fillColor(resources.getColor(R.color.color_trans_red)));
        // Each draw installs a new listener, replacing the previous one.
        googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(com.google.android.gms.maps.model.Marker marker) {
                getGeofenceCircle(GeofenceAPIPage.this).setVisible(false);
            }
            @Override
            public void onMarkerDrag(com.google.android.gms.maps.model.Marker marker) {
            }
            @Override
            public void onMarkerDragEnd(com.google.android.gms.maps.model.Marker marker) {
                // On drop, the new centre is stored in both the row and appState, so later draws,
                // spinner picks and registrations use it. With notifications on, the fences are
                // re-registered at the new spot and the result goes to onResult.
                LatLng newPos = marker.getPosition();
                getGeofenceCircle(GeofenceAPIPage.this).setCenter(newPos);
                getGeofenceCircle(GeofenceAPIPage.this).setVisible(true);
                String latString = String.valueOf(newPos.latitude);
                String lonString = String.valueOf(newPos.longitude);
                setNewDataToDB("strGeofenceLatitude", -1, latString);
                setNewDataToDB("strGeofenceLongitude", -1, lonString);
                appState.geofenceLatitude = latString;
                appState.geofenceLongitude = lonString;
                if(isGeofencePushed(GeofenceAPIPage.this)){
                    addGeofencesFor(GeofenceAPIPage.this, true);
                }
            }
        });
        // With updateMap false, the user's current view is kept.
        if (updateMap){
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(clickedLatLong, 16));
        }
    }

    /**
     * Static accessors over this page's fields and methods; the anonymous listeners reach the page
     * through them with GeofenceAPIPage.this.
     */
    private static String getLogTag(GeofenceAPIPage geofenceAPIPage) {
        return geofenceAPIPage.logTag;
    }

    private static com.google.android.gms.maps.model.Circle getGeofenceCircle(GeofenceAPIPage geofenceAPIPage) {
        return geofenceAPIPage.geofenceCircle;
    }

    private static SpinnerCustom getDistanceSpinner(GeofenceAPIPage geofenceAPIPage) {
        return geofenceAPIPage.distanceSpinner;
    }

    private static boolean isGeofencePushed(GeofenceAPIPage geofenceAPIPage) {
        return geofenceAPIPage.geofencePushed;
    }

    private static HomeActivity getHomeActivity(GeofenceAPIPage geofenceAPIPage) {
        return geofenceAPIPage.homeActivity;
    }

    private static Location getLastLocation(GeofenceAPIPage geofenceAPIPage) {
        return geofenceAPIPage.lastLocation;
    }

    private static GoogleApiClient getApiClient(GeofenceAPIPage geofenceAPIPage) {
        return geofenceAPIPage.googleApiClient;
    }

    private static void setDistanceIndex(GeofenceAPIPage geofenceAPIPage, int index) {
        geofenceAPIPage.distanceIndex = index;
    }

    private static boolean addGeofencesFor(GeofenceAPIPage geofenceAPIPage2, boolean isEnabled) {
        return geofenceAPIPage2.addGeofences(isEnabled);
    }

    private static boolean isLocationReady(GeofenceAPIPage geofenceAPIPage) {
        return geofenceAPIPage.isLocationServiceOn();
    }

    private static void pushGeofence(GeofenceAPIPage geofenceAPIPage2, boolean isEnabled) {
        geofenceAPIPage2.pushGeofenceState(isEnabled);
    }

    private static void loadDeviceDistance(GeofenceAPIPage geofenceAPIPage) {
        geofenceAPIPage.loadDeviceInfo();
    }

    private static void onGeofenceRemoved(GeofenceAPIPage geofenceAPIPage) {
        geofenceAPIPage.resetGeofence();
    }
}
