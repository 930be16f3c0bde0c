package app.device.model;

/**
 * Tunnel part of DeviceStatusRequest; nothing fills it, so it is written as null.
 */
public class TunnelInfo {
}
