/*
 * Plain holder for seven settings and state objects, each stored by a setter, five of them
 * returned by a getter whose name differs from the field's. Nothing is created or copied here, so
 * each getter returns null until its matching setter has run.
 */
package app.state;

import app.data.PowerHistoryMessage;
import app.device.settings.ConfigEnvelope;
import app.device.settings.DeviceConfig;
import app.device.settings.DeviceState;
import app.device.settings.NotificationConfig;
import app.device.settings.PushConfig;
import app.device.settings.ScheduleConfig;

public class ComponentHolder {

    private DeviceState frameSource;
    private DeviceConfig recordSource;
    private PushConfig netSource;
    private ConfigEnvelope schedSource;
    private NotificationConfig streamSource;
    private PowerHistoryMessage decoderSource;
    private ScheduleConfig pairSource;

    public DeviceConfig getDeviceConfig() {
        return recordSource;
    }

    /**
     * Returns what setSchedSource stored.
     */
    public ConfigEnvelope getPowerSettings() {
        return schedSource;
    }

    /**
     * Returns what setFrameSource stored. The type is app.device.settings.DeviceState from the
     * import, not app.state.DeviceState, because a single-type import shadows the class of the
     * same name in this package.
     */
    public DeviceState getPowerConfig() {
        return frameSource;
    }

    public NotificationConfig getNotificationConfig() {
        return streamSource;
    }

    /**
     * Returns what setNetSource stored.
     */
    public PushConfig getPushSettings() {
        return netSource;
    }

    public void setRecordSource(DeviceConfig recordSource) {
        this.recordSource = recordSource;
    }

    public void setSchedSource(ConfigEnvelope schedSource) {
        this.schedSource = schedSource;
    }

    public void setFrameSource(DeviceState frameSource) {
        this.frameSource = frameSource;
    }

    public void setStreamSource(NotificationConfig streamSource) {
        this.streamSource = streamSource;
    }

    public void setDecoderSource(PowerHistoryMessage decoderSource) {
        this.decoderSource = decoderSource;
    }

    public void setNetSource(PushConfig netSource) {
        this.netSource = netSource;
    }

    public void setPairSource(ScheduleConfig pairSource) {
        this.pairSource = pairSource;
    }
}
