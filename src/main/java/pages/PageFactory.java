/*
 * Static factory for the IP camera pages, each returned as a MyFrameLayout built for the given
 * MainFrame. Most pages take the LifeManager as well. The schedule setting pages also take an item
 * id, the smart bridge sensor pages take a pack id, and the geofence page takes the HomeActivity
 * instead of a manager. The event, music and geofence pages come from static methods on their own
 * classes rather than constructors; all other pages are created with new on every call.
 */
package pages;

import com.garmetra.edilife.ipcam.HomeActivity;
import com.garmetra.edilife.ipcam.page.AdvancePage;
import com.garmetra.edilife.ipcam.page.CloudStoragePage;
import com.garmetra.edilife.ipcam.page.DateTimePage;
import com.garmetra.edilife.ipcam.page.EnvirSensorHistory;
import com.garmetra.edilife.ipcam.page.EnvirSensorPage;
import com.garmetra.edilife.ipcam.page.EventPage;
import com.garmetra.edilife.ipcam.page.GeofenceAPIPage;
import com.garmetra.edilife.ipcam.page.IpcamSetting;
import com.garmetra.edilife.ipcam.page.MailNotification;
import com.garmetra.edilife.ipcam.page.MainFrame;
import com.garmetra.edilife.ipcam.page.MotionDetection;
import com.garmetra.edilife.ipcam.page.MusicPage;
import com.garmetra.edilife.ipcam.page.MyFrameLayout;
import com.garmetra.edilife.ipcam.page.PushPage;
import com.garmetra.edilife.ipcam.page.PushSoundPage;
import com.garmetra.edilife.ipcam.page.SharePage;
import com.garmetra.edilife.ipcam.page.SmartBridgeDoor;
import com.garmetra.edilife.ipcam.page.SmartBridgeEnvir;
import com.garmetra.edilife.ipcam.page.SmartBridgePIR;
import com.garmetra.edilife.ipcam.page.SmartBridgePage;
import com.garmetra.edilife.ipcam.page.SoundDetection;
import com.garmetra.edilife.ipcam.page.USBSchedulePage;
import com.garmetra.edilife.ipcam.page.USBScheduleSettingPage;
import com.garmetra.edilife.ipcam.page.USBScheduleSettingsDetailPage;
import com.garmetra.sdk.LifeManager;

/**
 * Creates the IP camera pages.
 */
public class PageFactory {

    /**
     * Goes through EventPage.createInstance rather than a constructor.
     */
    public static MyFrameLayout createEventPage(MainFrame ui, LifeManager manager) {
        return EventPage.createInstance(ui, manager);
    }

    public static MyFrameLayout createMailNotificationPage(MainFrame ui, LifeManager manager) {
        return new MailNotification(ui, manager);
    }

    public static MyFrameLayout createUSBSchedulePage(MainFrame ui, LifeManager manager) {
        return new USBSchedulePage(ui, manager);
    }

    /**
     * itemId is passed unchanged to the page.
     */
    public static MyFrameLayout createUSBScheduleSettingPage(MainFrame ui, LifeManager manager, int itemId) {
        return new USBScheduleSettingPage(ui, manager, itemId);
    }

    /**
     * Takes the same itemId as the setting page.
     */
    public static MyFrameLayout createUSBScheduleSettingsDetailPage(MainFrame ui, LifeManager manager, int itemId) {
        return new USBScheduleSettingsDetailPage(ui, manager, itemId);
    }

    public static MyFrameLayout createIpcamSettingPage(MainFrame ui, LifeManager manager) {
        return new IpcamSetting(ui, manager);
    }
    public static MyFrameLayout createCloudStoragePage(MainFrame ui, LifeManager manager) {
        return new CloudStoragePage(ui, manager);
    }

    public static MyFrameLayout createAdvancePage(MainFrame ui, LifeManager manager) {
        return new AdvancePage(ui, manager);
    }

    public static MyFrameLayout createPushPage(MainFrame ui, LifeManager manager) {
        return new PushPage(ui, manager);
    }

    /**
     * Goes through MusicPage.getInstance rather than a constructor.
     */
    public static MyFrameLayout createMusicPage(MainFrame ui, LifeManager manager) {
        return MusicPage.getInstance(ui, manager);
    }

    public static MyFrameLayout createDateTimePage(MainFrame ui, LifeManager manager) {
        return new DateTimePage(ui, manager);
    }

    /**
     * Needs the HomeActivity rather than a LifeManager, and goes through a static getInstance.
     */
    public static MyFrameLayout createGeofenceAPIPage(MainFrame ui, HomeActivity activity) {
        return GeofenceAPIPage.getInstance(ui, activity);
    }

    public static MyFrameLayout createMotionDetectionPage(MainFrame ui, LifeManager manager) {
        return new MotionDetection(ui, manager);
    }

    /**
     * Needs only the MainFrame.
     */
    public static MyFrameLayout createPushSoundPage(MainFrame ui) {
        return new PushSoundPage(ui);
    }

    /**
     * packId is passed unchanged, as in the door and environment pages.
     */
    public static MyFrameLayout createSmartBridgePIRPage(MainFrame ui, LifeManager manager, int packId) {
        return new SmartBridgePIR(ui, manager, packId);
    }

    /**
     * Needs only the MainFrame, like the push sound page.
     */
    public static MyFrameLayout createSharePage(MainFrame ui) {
        return new SharePage(ui);
    }

    public static MyFrameLayout createSoundDetectionPage(MainFrame ui, LifeManager manager) {
        return new SoundDetection(ui, manager);
    }

    public static MyFrameLayout createSmartBridgePage(MainFrame ui, LifeManager manager) {
        return new SmartBridgePage(ui, manager);
    }

    public static MyFrameLayout createSmartBridgeDoorPage(MainFrame ui, LifeManager manager, int packId) {
        return new SmartBridgeDoor(ui, manager, packId);
    }

    public static MyFrameLayout createSmartBridgeEnvirPage(MainFrame ui, LifeManager manager, int packId) {
        return new SmartBridgeEnvir(ui, manager, packId);
    }
	
	/**
	 * Builds a new history page on each call.
	 */
	public static MyFrameLayout createEnvirSensorHistoryPage(MainFrame ui, LifeManager manager) {
        return new EnvirSensorHistory(ui, manager);
    }

    public static MyFrameLayout createEnvirSensorPage(MainFrame ui, LifeManager manager) {
        return new EnvirSensorPage(ui, manager);
    }

}
