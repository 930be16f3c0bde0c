package cloud;

/**
 * Cloud storage settings, held in AppState.cloudSettings.
 */
public class CloudSettings {
}
