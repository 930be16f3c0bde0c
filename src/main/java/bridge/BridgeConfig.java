package bridge;

/**
 * Smart bridge settings, held in AppState.fileManager.
 */
public class BridgeConfig {
}
