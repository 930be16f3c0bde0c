package push;

/**
 * Push settings, held in AppState.pushService.
 */
public class PushConfig {
}
