package bridge;

/**
 * Smart bridge sensor data, held in AppState.mediaManager.
 */
public class BridgeInfo {
}
