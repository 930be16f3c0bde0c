/*
 * Runs the whole program under Robolectric and replays user and phone actions read from the steps
 * system property. start launches MainActivity, then for each step calls perform, which acts on
 * the top screen or plays the phone's part, then settle, which runs the main looper and follows
 * activities starting, finishing or handing a request to another app, then print, which lays out
 * and dumps the visible views. screens and asked are the state these share, read and changed by
 * perform, answer and settle alike. The nested Phone, Gallery and shadow classes set what the
 * program finds of the device.
 */
package com.garmetra.edilife;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsSpinner;
import android.widget.SpinnerAdapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.AbsSpinner;
import android.widget.SpinnerAdapter;
import android.widget.ViewAnimator;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garmetra.edilife.ipcam.GeofenceTransitionsIntentService;
import com.garmetra.edilife.service.LifeFirebaseMessagingService;
import com.google.android.gms.location.Geofence;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAdapterView;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import stubs.location.ShadowGeofencingApi;
import stubs.location.ShadowSettingsApi;
import stubs.push.PushServer;
import stubs.sdk.ShadowLifeManager;

/**
 * Starts the program under Robolectric, its host here, on the stand-ins in stubs/: MainActivity
 * through its lifecycle, the splash and the network check, then the steps given in -Dsteps,
 * printing the screen (each visible view: class, id name, text) at the start and after each step.
 * Steps are separated by ';'. What a user does on screen: click:ID, tap:TEXT (the clickable view
 * showing TEXT), type:ID=TEXT (each in the showing dialogs newest first, then on the screen),
 * pick:ID=POSITION (a row of a list, spinner or picker; of a spinner's shown drop-down, pressed),
 * drag:ID=DX,DY (press on the view's centre, hold, move by DX,DY pixels, lift; DX,DY,swipe moves
 * at once, without the hold), back, wait:SECONDS. The host's side: grant / deny (the last
 * permission request; grant:PERMISSION and deny:PERMISSION on the phone's settings page),
 * wifi:SSID (the phone joins that network; wifi:SSID=MAC the setup network of the device with
 * that MAC), scan:SSID,SSID... (the access points a Wi-Fi scan finds), gallery:FILE (the picture
 * handed back to the app's pick request), qr:TEXT (the code the shown QR scanner reads), page:URL (the shown web page finishes at URL:
 * the sign-in provider's redirect), time:HH:MM (the shown time picker),
 * rotate:landscape / rotate:portrait, push:KEY=VALUE,...
 * (a push message's data for LifeFirebaseMessagingService), notification:N (tap the N-th
 * posted notification, 0 the newest), geofence:ID=enter|exit (a transition of the geofence ID
 * for GeofenceTransitionsIntentService), location:on|off|LAT,LON (the phone's location; on the
 * location settings prompt, the user's answer). Activities the program starts are built and shown the
 * way the system would, the covered one paused and stopped, and resumed with the result; when the
 * program kills its process, what it registered goes with it and the next push starts afresh; the
 * phone has an ANDROID_ID of its own, and ViewAnimator's pages slide as they do on a phone.
 *   mvn -B -ntp test -Dtest=Launcher -Dsteps="click:m_main_frame_top_btn_left;back"
 * The name doesn't match surefire's default includes, so plain `mvn test` skips it.
 */
@Config(application = Launcher.Phone.class, shadows = {Launcher.RealViewAnimator.class, Launcher.RealAbsSpinner.class,
        Launcher.RealListPopupWindow.class, Launcher.RealPopupWindow.class, Launcher.LocatedWifi.class})
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /** The phone: its ANDROID_ID is there before the application reads it. */
    public static class Phone extends MainApplication {
        /**
         * An instance field, so it survives processGone calling onCreate again on this same
         * application object; the phone setup runs once per run.
         */
        private boolean on;

        @Override
        public void onCreate() {
            // once: a fresh process of the program (after it killed its own) finds the phone as it was
            if (!on) {
                on = true;
                // Sixteen hex digits from a random long; %x prints a negative long as its two's
                // complement, so the width is always 16, e.g. -1 gives ffffffffffffffff.
                Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID,
                        String.format("%016x", new SecureRandom().nextLong()));
                // its storage is mounted, and its gallery keeps the pictures saved there
                ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
                ProviderInfo media = new ProviderInfo();
                media.authority = MediaStore.AUTHORITY;
                // Registered under MediaStore's authority, so the app's inserts into MediaStore
                // reach Gallery.insert below.
                Robolectric.buildContentProvider(Gallery.class).create(media);
            }
            // Runs after the setup, so the application's own start already finds mounted storage
            // and the gallery.
            super.onCreate();
        }
    }

    /** The phone's gallery (its media provider): each picture a file under the storage's RELATIVE_PATH. */
    public static class Gallery extends ContentProvider {
        /**
         * Last id handed out; ids start at 1 and only grow, so every insert gets a Uri of its own.
         */
        private int count;

        @Override public boolean onCreate() { return true; }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // The app must give both RELATIVE_PATH and DISPLAY_NAME; the folder is created if
            // missing, the file itself only on the first write.
            File dir = new File(Environment.getExternalStorageDirectory(), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            dir.mkdirs();
            File picture = new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            // ContentUris appends the id to the Uri given, so the first picture is that Uri
            // followed by /1.
            Uri saved = ContentUris.withAppendedId(uri, ++count);
            // the phone's resolver opens the picture's file for the app, to write it and to read it
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(saved, () -> {
                try {
                    return new FileOutputStream(picture);
                } catch (FileNotFoundException e) {
                    throw new UncheckedIOException(e);
                }
            });
            // The same file is read back through the same Uri, as the app does after saving.
            shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(saved, () -> {
                try {
                    return new FileInputStream(picture);
                } catch (FileNotFoundException e) {
                    throw new UncheckedIOException(e);
                }
            });
            // Printed so a later gallery: step can hand this same content Uri back to the app.
            System.out.println("gallery: " + saved + " is " + picture);
            return saved;
        }

        /**
         * No listing, removal or update: the app can only save pictures and open them by Uri, and
         * every Uri reports image/jpeg.
         */
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { return null; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** ViewAnimator's own showNext/showPrevious with their animations, in place of Robolectric's swap. */
    @Implements(ViewAnimator.class)
    public static class RealViewAnimator extends ShadowViewGroup {
    }

    /** A spinner's own setSelection: the listener hears it on a later layout pass, not at once. */
    @Implements(AbsSpinner.class)
    public static class RealAbsSpinner extends ShadowAdapterView<SpinnerAdapter> {
    }

    /** The phone hands apps the access points a scan found only while its location is on. */
    @Implements(WifiManager.class)
    public static class LocatedWifi extends ShadowWifiManager {
        @Implementation
        @Override
        protected List<ScanResult> getScanResults() {
            LocationManager phone = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
            // A fresh empty list while the phone's location is off, whatever scan: has set; the
            // found points come back once location: turns it on.
            return phone.isLocationEnabled() ? super.getScanResults() : new ArrayList<>();
        }
    }

    /** ListPopupWindow's own show: a spinner's drop-down list is built and shown (Robolectric's only notes it). */
    @Implements(ListPopupWindow.class)
    public static class RealListPopupWindow {
    }

    /** PopupWindow's own show: the popup is a window of its own, laid out as a dialog is. */
    @Implements(PopupWindow.class)
    public static class RealPopupWindow {
    }

    // Controllers of the program's activities, top first: peek is the screen steps act on,
    // peekLast the MainActivity that launch put at the bottom.
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /** What the program asked another app for (gallery, camera, settings), still unanswered. */
    private Intent asked;

    @Test
    public void start() throws Exception {
        // The push server runs for the whole session; finally obtains it through start() and stops
        // it even when a step throws.
        PushServer.start();
        try {
            launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
            print("start");
            // With no steps given only the start screen prints; blank entries, as from a trailing
            // ';', are skipped.
            String steps = System.getProperty("steps", "");
            for (String step : steps.split(";")) {
                if (step.trim().isEmpty()) continue;
                // Steps run one after another on the test thread; an exception in one ends the run
                // and fails the test.
                perform(step.trim());
                // Every step gets a second of settling, so what it started, answered or posted
                // shows in the printed screen.
                settle(1);
                print(step.trim());
            }
        } finally {
            PushServer.start().stop();
        }
    }

    /** Starts MainActivity in a new task as the launcher or a notification does, past its splash. */
    private void launch(Intent intent) throws Exception {
        // setup runs create, start and resume and makes the window visible, so the splash is
        // already on screen.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        screens.push(main);
        // the host's part: the welcome page has loaded
        WebView welcome = main.get().findViewById(R.id.m_wellcome_web_view);
        shadowOf(welcome).getWebViewClient().onPageFinished(welcome, null);
        // Four seconds for the splash and the network check to run before the first print.
        settle(4);
    }

    private void perform(String step) throws Exception {
        // Steps act on the activity on top of screens; dialogs are searched separately by find and
        // tap.
        Activity top = screens.peek().get();
        Context app = RuntimeEnvironment.getApplication();
        // Split on the first ':' only, so page: URLs and time:HH:MM keep their own colons; kv
        // splits the value on the first '=' only, so typed TEXT may hold '='; a step with no ':'
        // leaves p and kv as the bare name.
        String[] p = step.split(":", 2);
        String[] kv = p.length > 1 ? p[1].split("=", 2) : p;
        switch (p[0]) {
            case "click": find(top, p[1]).performClick(); break;
            case "tap": {
                View v = null;
                // Dialogs first, newest first, so a dialog's button wins over the same text on the
                // screen beneath it.
                for (Dialog dialog : dialogs()) if (v == null) v = withText(dialog.getWindow().getDecorView(), p[1]);
                // Then the screen; the match is often a label inside a clickable row, so the next
                // line climbs to the nearest clickable ancestor, stopping at the window root,
                // whose parent is not a View.
                if (v == null) v = withText(top.getWindow().getDecorView(), p[1]);
                while (v != null && !v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
                if (v == null) throw new IllegalArgumentException("nothing shows " + p[1]);
                v.performClick();
                break;
            }
            // setText fires any TextWatcher the screen added, as typing does.
            case "type": ((EditText) find(top, kv[0])).setText(kv[1]); break;
            case "pick": {
                // The view by id, dialogs first, then the screen; pos is the row, item or picker
                // value.
                View v = find(top, kv[0]);
                int pos = Integer.parseInt(kv[1]);
                // Spinner keeps its drop-down in the private field mPopup; reading it tells
                // whether the list is open now.
                Field dropDown = Spinner.class.getDeclaredField("mPopup");
                dropDown.setAccessible(true);
                Object shown = v instanceof Spinner ? dropDown.get(v) : null;
                // Only a drop-down open now is pressed through; a closed spinner falls through to
                // setSelection.
                if (shown instanceof ListPopupWindow && ((ListPopupWindow) shown).isShowing()) {
                    // the spinner's shown drop-down: its row pressed and lifted as a finger does
                    ListView list = ((ListPopupWindow) shown).getListView();
                    // ListView holds children only for visible rows, so position 5 with first
                    // visible 3 is child 2.
                    View row = list.getChildAt(pos - list.getFirstVisiblePosition());
                    int[] at = new int[2];
                    row.getLocationInWindow(at);
                    // Window coordinates of the row's centre, dispatched at the root view, which
                    // takes window coordinates.
                    float x = at[0] + row.getWidth() / 2f, y = at[1] + row.getHeight() / 2f;
                    long down = SystemClock.uptimeMillis();
                    View root = row.getRootView();
                    // Down and up share one down time, so the list sees them as one tap on that
                    // row.
                    root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
                    root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
                } else if (v instanceof AbsSpinner) ((AbsSpinner) v).setSelection(pos);
                else if (v instanceof AdapterView) shadowOf((AdapterView<?>) v).performItemClick(pos);
                else if (v instanceof RecyclerView) ((RecyclerView) v).findViewHolderForAdapterPosition(pos).itemView.performClick();
                else {
                    // Anything else must be a NumberPicker; setValue alone does not notify its
                    // listener, so onValueChange is called by hand with the old and new values.
                    NumberPicker picker = (NumberPicker) v;
                    int old = picker.getValue();
                    picker.setValue(pos);
                    shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, pos);
                }
                break;
            }
            case "drag": {
                View v = find(top, kv[0]);
                // DX,DY in pixels; a third item of any kind makes it a swipe.
                String[] d = kv[1].split(",");
                int[] at = new int[2];
                v.getLocationInWindow(at);
                float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
                long down = SystemClock.uptimeMillis();
                View root = v.getRootView();
                root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
                // a swipe (DX,DY,swipe) moves at once, without the hold
                if (d.length < 3) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
                // Ten moves, each a tenth of the way with 30 ms between: drag:ID=100,0 passes
                // x+10, x+20 … x+100 over 300 ms.
                for (int i = 1; i <= 10; i++) {
                    root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                            x + Float.parseFloat(d[0]) * i / 10, y + Float.parseFloat(d[1]) * i / 10, 0));
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
                }
                // The lift is at the full offset, where the last move ended.
                root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                        x + Float.parseFloat(d[0]), y + Float.parseFloat(d[1]), 0));
                break;
            }
            case "back": {
                // Back goes first to another app's pending screen, cancelling it, then to the
                // newest dialog, and only then to the top activity.
                if (asked != null) answer(Activity.RESULT_CANCELED, null);
                else if (!dialogs().isEmpty()) dialogs().get(0).cancel();
                else top.onBackPressed();
                break;
            }
            // wait:N settles N more seconds on top of the second every step gets.
            case "wait": settle(Integer.parseInt(p[1])); break;
            case "grant":
            case "deny": {
                // With a permission named, only the grant changes and no callback fires, as when
                // the user flips it in settings and comes back.
                if (p.length > 1) {
                    // on the phone's settings page for the program
                    if (p[0].equals("grant")) shadowOf(top.getApplication()).grantPermissions(p[1]);
                    else shadowOf(top.getApplication()).denyPermissions(p[1]);
                    break;
                }
                // The last request the top activity made; every permission in it gets the same
                // answer.
                ShadowActivity.PermissionsRequest r = shadowOf(top).getLastRequestedPermission();
                int[] results = new int[r.requestedPermissions.length];
                Arrays.fill(results, p[0].equals("grant") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                // Only a grant is recorded with the application, so checkSelfPermission agrees
                // afterwards; a deny leaves earlier grants as they were.
                if (p[0].equals("grant")) shadowOf(top.getApplication()).grantPermissions(r.requestedPermissions);
                // the system's permission screen answers, and the activity that asked comes back
                if (asked != null) answer(Activity.RESULT_OK, new Intent()
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", r.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
                else top.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
                break;
            }
            case "wifi": {
                WifiInfo info = ShadowWifiInfo.newInstance();
                shadowOf(info).setSSID(kv[0]);
                // on a device's own setup network (wifi:SSID=MAC) the LAN holds that device alone
                ShadowLifeManager.setApMode(kv.length > 1 ? kv[1] : null);
                // A network id and the COMPLETED state make the connection look joined to code
                // reading WifiInfo.
                shadowOf(info).setNetworkId(1);
                shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
                shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
                ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
                // The active network: a connected Wi-Fi NetworkInfo, then capabilities with the
                // Wi-Fi transport for that same network.
                shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
                NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
                shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
                // the networks the program asked for hear that the phone is on one
                for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
                    // Iterates a copy, so callbacks that unregister themselves while called don't
                    // break the loop.
                    callback.onAvailable(cm.getActiveNetwork());
                    callback.onLinkPropertiesChanged(cm.getActiveNetwork(), new LinkProperties());
                }
                // Receivers listening for network state hear the change too; the broadcast carries
                // no extras.
                app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
                break;
            }
            case "scan": {
                List<ScanResult> found = new ArrayList<>();
                for (String ssid : p[1].split(",")) {
                    ScanResult r = new ScanResult();
                    r.SSID = ssid;
                    // BSSIDs count up from the list position in hex, so the eleventh is
                    // 02:00:00:00:00:0a; each point looks open ([ESS]) with the same strong signal
                    // on 2437 MHz.
                    r.BSSID = String.format("02:00:00:00:00:%02x", found.size());
                    r.capabilities = "[ESS]";
                    r.level = -50;
                    r.frequency = 2437;
                    found.add(r);
                }
                // Held by the shadow WifiManager, but LocatedWifi returns them only while the
                // phone's location is on.
                shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(found);
                // Receivers waiting for a finished scan hear of it now.
                app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                break;
            }
            // A content: Uri, such as one Gallery.insert printed, is handed back as is; anything
            // else is taken as a file path.
            case "gallery": answer(Activity.RESULT_OK, new Intent().setData(p[1].startsWith("content:") ? Uri.parse(p[1]) : Uri.fromFile(new File(p[1])))); break;
            case "qr": {
                // The first visible scanner in the top screen's window, found by class.
                ZBarScannerView scanner = (ZBarScannerView) shownOf(top.getWindow().getDecorView(), ZBarScannerView.class);
                // The scanner keeps its result handler in the private field mResultHandler; null
                // there means no preview is reading.
                Field handler = ZBarScannerView.class.getDeclaredField("mResultHandler");
                handler.setAccessible(true);
                ZBarScannerView.ResultHandler to = (ZBarScannerView.ResultHandler) handler.get(scanner);
                if (to == null) throw new IllegalStateException("the scanner isn't reading");
                // as the scanner does: one result, then it waits to be resumed
                handler.set(scanner, null);
                Result code = new Result();
                code.setContents(p[1]);
                code.setBarcodeFormat(BarcodeFormat.QRCODE);
                to.handleResult(code);
                break;
            }
            case "page": {
                // the sign-in provider's part: the shown web page finishes at that URL, through the
                // client the activity set
                WebView web = (WebView) shownOf(top.getWindow().getDecorView(), WebView.class);
                shadowOf(web).getWebViewClient().onPageFinished(web, p[1]);
                break;
            }
            case "time": {
                // HH:MM split into hour and minute; updateTime only moves the pickers, and the app
                // hears the time when the dialog's OK is pressed in a later step.
                String[] hm = p[1].split(":");
                ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(Integer.parseInt(hm[0]), Integer.parseInt(hm[1]));
                break;
            }
            case "rotate": {
                // +land and +port change only the orientation, keeping the other qualifiers; only
                // the top screen gets the change, recreated or told as its manifest says.
                RuntimeEnvironment.setQualifiers(p[1].equals("landscape") ? "+land" : "+port");
                screens.peek().configurationChange();
                break;
            }
            case "push": {
                Map<String, String> data = new HashMap<>();
                // Pairs split on ',' then on the first '=', so a value may hold '=' but not ','.
                for (String pair : p[1].split(",")) data.put(pair.split("=", 2)[0], pair.split("=", 2)[1]);
                // A new service is built and created for every push, as the system starts one to
                // deliver a message.
                LifeFirebaseMessagingService service = Robolectric.buildService(LifeFirebaseMessagingService.class).create().get();
                // Delivered straight to onMessageReceived with only the data map set.
                service.onMessageReceived(new RemoteMessage.Builder("push@fcm.googleapis.com").setData(data).build());
                break;
            }
            case "notification": {
                NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                // Only notifications still posted; an auto-cancelled one tapped earlier is gone.
                StatusBarNotification[] shown = nm.getActiveNotifications();
                // in the order they were posted (Robolectric keeps them unordered)
                Arrays.sort(shown, Comparator.comparingLong(StatusBarNotification::getPostTime));
                // After sorting by post time, oldest first, N counts back from the end: with three
                // posted, N=0 is shown[2], the newest.
                StatusBarNotification n = shown[shown.length - 1 - Integer.parseInt(p[1])];
                // An auto-cancel notification goes away on tap, as the system does.
                if ((n.getNotification().flags & android.app.Notification.FLAG_AUTO_CANCEL) != 0) nm.cancel(n.getTag(), n.getId());
                // The intent saved in the notification's content PendingIntent, as the app built
                // it.
                Intent intent = shadowOf(n.getNotification().contentIntent).getSavedIntent();
                // The bottom screen is MainActivity; if it is finishing the task is gone, so a tap
                // starts a new one through launch.
                ActivityController<? extends Activity> main = screens.peekLast();
                if (main.get().isFinishing()) {
                    screens.clear();
                    launch(intent);
                    break;
                }
                // MainActivity is singleTask: what covers it is finished, and it gets the intent
                screens.peek().pause();
                // MainActivity was stopped only if something covered it, so only then does it
                // restart before resuming.
                boolean covered = screens.size() > 1;
                while (screens.size() > 1) screens.pop().stop().destroy();
                // Paused, given the new intent, then resumed: the order used when an activity
                // already on top gets an intent.
                main.newIntent(intent);
                if (covered) main.restart();
                main.resume();
                break;
            }
            case "location": {
                // the phone's location on or off (LAT,LON: on, and the phone is there); when the
                // settings prompt is showing, the user's answer to it (on: accepted, off: refused)
                LocationManager phone = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
                // Anything but "off" turns location on, so "on" and LAT,LON both do.
                boolean on = !p[1].equals("off");
                shadowOf(phone).setLocationEnabled(on);
                if (p[1].contains(",")) {
                    // A LAT,LON value also moves the phone there, reported as a network-provider
                    // fix.
                    Location here = new Location(LocationManager.NETWORK_PROVIDER);
                    here.setLatitude(Double.parseDouble(p[1].split(",")[0]));
                    here.setLongitude(Double.parseDouble(p[1].split(",")[1]));
                    shadowOf(phone).simulateLocation(here);
                }
                // The prompt was started for a result through an IntentSender, so its request code
                // comes from the last IntentSender request, not from asked.
                if (asked != null && ShadowSettingsApi.PROMPT.equals(asked.getAction())) {
                    ActivityController<? extends Activity> back = screens.peek();
                    // The activity that started the prompt comes back to the front before it hears
                    // the answer, then resumes.
                    back.restart();
                    shadowOf(back.get()).callOnActivityResult(shadowOf(back.get()).getLastIntentSenderRequest().requestCode,
                            on ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
                    back.resume();
                    // Cleared so a later back doesn't answer the prompt again.
                    asked = null;
                }
                break;
            }
            case "geofence": {
                // The id is everything before the last '=', so an id may hold '=' itself.
                String id = p[1].substring(0, p[1].lastIndexOf('='));
                // the fence as it was added; one never added is made up here as a 100 m circle
                Geofence fence = ShadowGeofencingApi.fence(id) != null ? ShadowGeofencingApi.fence(id) : new Geofence.Builder().setRequestId(id).setCircularRegion(0, 0, 100)
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).build();
                // The fence travels as the marshalled bytes of its Parcel.
                Parcel parcel = Parcel.obtain();
                ((Parcelable) fence).writeToParcel(parcel, 0);
                // The extra holds a list of byte arrays, here with the single fence.
                ArrayList<byte[]> fences = new ArrayList<>();
                fences.add(parcel.marshall());
                parcel.recycle();
                // the intent of the PendingIntent the program registers its fences with, filled in
                // the way Play services fill it in
                Intent intent = new Intent(app, GeofenceTransitionsIntentService.class)
                        .putExtra("com.google.android.location.intent.extra.transition",
                                p[1].endsWith("=enter") ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT)
                        .putExtra("com.google.android.location.intent.extra.geofence_list", fences);
                // A fresh service per alert, started with flags 0 and start id 1; the settle that
                // follows each step gives it time to run.
                Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, intent).create().startCommand(0, 1);
                break;
            }
            // An unknown step name throws, which fails the test with the step text.
            default: throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** Hands the other app's answer back to the activity that asked, which comes back to the front. */
    private void answer(int resultCode, Intent data) {
        // The activity that asked is on top of screens: it was paused and stopped when the other
        // app covered it, so it comes back through restart.
        ActivityController<? extends Activity> back = screens.peek();
        back.restart();
        // asked is the intent the activity started, so receiveResult can match it to the request
        // code used.
        shadowOf(back.get()).receiveResult(asked, resultCode, data);
        back.resume();
        // Cleared, so back afterwards goes to dialogs and the activity, not to an answered
        // request.
        asked = null;
    }

    /** The showing dialogs, the newest first. */
    private static List<Dialog> dialogs() {
        List<Dialog> showing = new ArrayList<>();
        // getShownDialogs lists each show in order; removing before adding keeps a dialog once, at
        // its latest show: shows A, B, A give [A, B].
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            showing.remove(dialog);
            // Dismissed dialogs stay in the shadow's list, so only those still showing are kept.
            if (dialog.isShowing()) showing.add(0, dialog);
        }
        return showing;
    }

    /** A view by id name (the app's, else Android's), in the showing dialogs newest first, then on the top screen. */
    private static View find(Activity top, String name) {
        // An app id name first, then Android's, for dialog parts such as message or button1.
        int id = top.getResources().getIdentifier(name, "id", top.getPackageName());
        if (id == 0) id = top.getResources().getIdentifier(name, "id", "android");
        View v = null;
        // Dialogs first, newest first, then the top screen; ids repeat across them, so the topmost
        // match wins.
        for (Dialog dialog : dialogs()) if (v == null) v = shown(dialog.getWindow().getDecorView(), id);
        if (v == null) v = shown(top.getWindow().getDecorView(), id);
        // An id name found nowhere shown stops the run with its name.
        if (v == null) throw new IllegalArgumentException("no view " + name + " on the screen");
        return v;
    }

    /** The first shown view with that id: hidden pages share ids with the page on top. */
    private static View shown(View v, int id) {
        // A hidden or gone view hides its whole subtree; ViewAnimator sets its other pages GONE,
        // so only the page on top is searched.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.getId() == id) return v;
        if (v instanceof ViewGroup) {
            // Depth-first in child order: the first match wins, even if a later sibling also
            // matches.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = shown(((ViewGroup) v).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    // Depth-first search for the first visible view of the given class, for the scanner and web
    // view steps; null if none shows.
    private static View shownOf(View v, Class<?> type) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = shownOf(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    // First visible TextView, or subclass such as Button or EditText, whose whole text equals the
    // given text; contentEquals compares characters, so styled text matches its plain string.
    private static View withText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Lets the stand-in's thread and the main looper run, and follows activities started or finished. */
    private void settle(int seconds) throws Exception {
        // Wall-clock end; the loop body always runs at least once, so settle(0) still makes one
        // round.
        long end = System.currentTimeMillis() + seconds * 1000L;
        do {
            // the main thread runs what is due first, then the stand-in's answers arrive, and the
            // main looper's clock moves on with the time that passes
            shadowOf(Looper.getMainLooper()).idle();
            ShadowLifeManager.awaitIdle();
            // Each round moves the looper clock 100 ms and sleeps 100 ms of real time, so
            // settle(1) makes at most about ten rounds and about a second of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Checked each round; processGone clears the kill mark, so one kill is handled once.
            if (ShadowProcess.wasKilled(android.os.Process.myPid())) processGone();
            // a covered activity is paused and stopped, and comes back through restart and resume
            ActivityController<? extends Activity> covered = screens.peek();
            Activity top = covered.get();
            // getNextStartedActivity removes the intent it returns, so each start is handled once;
            // one start or one finish is handled per round, the rest on later rounds.
            Intent next = shadowOf(top).getNextStartedActivity();
            // Only an explicit intent for a class in the program's package becomes a new screen;
            // implicit intents, with no component, go to the other-app branch.
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(top.getPackageName())) {
                // Pause before the new activity is set up and stop after, the order a phone shows
                // when one activity covers another.
                covered.pause();
                // setup runs the new activity through create, start and resume; its class comes
                // from the intent's component.
                screens.push(Robolectric.buildActivity(activityClass(next), next).setup());
                covered.stop();
            } else if (next != null) {
                // another app's screen (gallery, camera, settings, browser) covers the program
                asked = next;
                // asked keeps one request only: a later one replaces it.
                covered.pause().stop();
            } else if (top.isFinishing() && screens.size() > 1) {
                // The bottom screen is never popped here; its finishing is handled by the
                // notification step.
                ActivityController<? extends Activity> done = screens.pop().pause();
                ActivityController<? extends Activity> back = screens.peek();
                back.restart();
                // The finished activity's result goes back matched by the intent that started it,
                // so the caller's onActivityResult sees its request code.
                shadowOf(back.get()).receiveResult(done.getIntent(),
                        shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
                back.resume();
                // Stopped and destroyed only after the one beneath has resumed, as on a phone.
                done.stop().destroy();
            }
            // Real time for threads off the main looper to make progress between rounds.
            Thread.sleep(100);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * The program killed its process: what that process registered is gone, and the next push,
     * geofence alert or tap starts a fresh one, which creates the application again.
     */
    private static void processGone() throws ReflectiveOperationException {
        // Clearing the mark first keeps settle from handling the same kill again.
        ShadowProcess.clearKilledProcesses();
        Application app = RuntimeEnvironment.getApplication();
        // Context-registered receivers and network callbacks belong to the dead process, so both
        // are dropped.
        shadowOf(app).clearRegisteredReceivers();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            cm.unregisterNetworkCallback(callback);
        }
        // LocalBroadcastManager's static mInstance is reset by reflection, so the new process
        // builds a new one with no receivers.
        Field local = LocalBroadcastManager.class.getDeclaredField("mInstance");
        local.setAccessible(true);
        local.set(null, null);
        // onCreate runs again on the same object; Phone.on is already true, so ANDROID_ID, storage
        // and gallery are kept.
        app.onCreate();
    }

    // Loads the class named by the intent's component; the intent must be explicit, and a missing
    // class becomes IllegalStateException.
    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    // Header names the top activity and the step; then the screen tree, then showing dialogs
    // oldest first, the order they stack.
    private void print(String after) {
        Activity top = screens.peek().get();
        System.out.println("=== " + top.getClass().getSimpleName() + " after " + after + " ===");
        View root = top.getWindow().getDecorView();
        // Measured and laid out at exactly 480 by 800 pixels before printing, so views that fill
        // in only on layout, such as a RecyclerView's rows, are there.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        slidOut(root);
        dump(root, "");
        List<Dialog> dialogs = dialogs();
        // dialogs() is newest first, so walking it backwards prints the oldest first.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            System.out.println("--- dialog ---");
            // Each dialog's own window tree, under a separator line.
            dump(dialogs.get(i).getWindow().getDecorView(), "");
        }
    }

    /** A phone has drawn the slides' frames by now: what slid out is off the screen. */
    private static void slidOut(View v) {
        // Leaves stop the walk; each group drops its disappearing children, then recurses into its
        // current ones.
        if (!(v instanceof ViewGroup)) return;
        ((ViewGroup) v).clearDisappearingChildren();
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) slidOut(((ViewGroup) v).getChildAt(i));
    }

    private static void dump(View v, String indent) {
        // Hidden and gone views are left out with their children, as on screen.
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder sb = new StringBuilder(indent).append(v.getClass().getSimpleName());
        // Views with no id print only their class name.
        if (v.getId() != View.NO_ID) {
            try {
                // Ids made at run time have no resource entry; getResourceEntryName then throws,
                // and the line goes without a name.
                sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException ignored) {
            }
        }
        // Text of any TextView subclass, buttons and edit fields included, in double quotes.
        if (v instanceof TextView) sb.append(" \"").append(((TextView) v).getText()).append('"');
        System.out.println(sb);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Children print two spaces deeper than their parent.
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
