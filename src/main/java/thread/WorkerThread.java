/*
 * Background HandlerThread that decodes command packets and copies their JSON payloads into the
 * shared DeviceState singleton and into the ComponentHolder. Callers post a MessagePacket with
 * sendPacket. The WorkerHandler is created once this thread's looper is ready and parses each
 * packet on this thread: what 1 always runs applyRules, while what 2 picks a parser by the
 * packet's type. After parsing, the same what code is sent on to replyHandler, so its owner learns
 * that the state is updated and, for what 2, which type arrived.
 */
package thread;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import app.cgi.ChartDataUtils;
import app.cgi.JsonUtils;
import app.cgi.ScheduleUtils;
import app.cgi.ViewHelper;
import app.data.PowerHistoryMessage;
import app.device.settings.ConfigEnvelope;
import app.device.settings.DaylightRequest;
import app.device.settings.DeviceConfig;
import app.device.settings.NotificationConfig;
import app.device.settings.PowerConfig;
import app.device.settings.PushConfig;
import app.device.settings.ScheduleConfig;
import app.device.settings.StatusEnvelope;
import app.handler.WeakHandler;
import app.state.ComponentHolder;
import app.state.DeviceState;
import app.state.Schedule;

import java.math.BigDecimal;
import java.util.ArrayList;

public class WorkerThread extends HandlerThread {

    /**
     * Null until onLooperPrepared runs on the started thread; sendPacket has nothing to post to
     * before then.
     */
    private Handler handler;
    private Context context;
    /**
     * Receives one message with what 1 or 2 after each packet of that kind has been applied.
     */
    private Handler replyHandler;
    /**
     * Stores each parsed envelope through its set...Source methods and supplies the existing
     * configs that applyAccount, applyStrategy and applyReport write into.
     */
    private ComponentHolder callback;

    /**
     * Passes the thread name and background priority to HandlerThread; nothing starts here, so the
     * caller must call start() before any packet can be handled.
     */
    public WorkerThread(Context context, Handler replyHandler, ComponentHolder callback) {
        super("MyHandlerThread", Process.THREAD_PRIORITY_BACKGROUND); // 给父类传一个 name 值
        this.context = context;
        this.replyHandler = replyHandler;
        this.callback = callback;
    }

    /**
     * Copies the seven schedule slots of one ScheduleConfig into DeviceState: each day's minutes
     * come from hexToBinary, its enable switch from isOnValue and its entry list from
     * parseEntries.
     */
    private void applyCategories(ScheduleConfig body) {
        DeviceState.getInstance().sundayMinutes = ScheduleUtils.hexToBinary(body.feature.schedule0State);
        DeviceState.getInstance().sundayEnabled = ViewHelper.isOnValue(body.feature.schedule0StateSwitch);
        // Slot 0 fills the Sunday fields but uses list type 7, not 0; slots 1 to 6 fill Monday to
        // Saturday and use list types 1 to 6, matching the slot number.
        applyItems(7, ScheduleUtils.parseEntries(body.feature.schedule0Rules));
        DeviceState.getInstance().mondayMinutes = ScheduleUtils.hexToBinary(body.feature.schedule1State);
        DeviceState.getInstance().mondayEnabled = ViewHelper.isOnValue(body.feature.schedule1StateSwitch);
        applyItems(1, ScheduleUtils.parseEntries(body.feature.schedule1Rules));
        DeviceState.getInstance().tuesdayMinutes = ScheduleUtils.hexToBinary(body.feature.schedule2State);
        DeviceState.getInstance().tuesdayEnabled = ViewHelper.isOnValue(body.feature.schedule2StateSwitch);
        applyItems(2, ScheduleUtils.parseEntries(body.feature.schedule2Rules));
        DeviceState.getInstance().wednesdayMinutes = ScheduleUtils.hexToBinary(body.feature.schedule3State);
        DeviceState.getInstance().wednesdayEnabled = ViewHelper.isOnValue(body.feature.schedule3StateSwitch);
        applyItems(3, ScheduleUtils.parseEntries(body.feature.schedule3Rules));
        DeviceState.getInstance().thursdayMinutes = ScheduleUtils.hexToBinary(body.feature.schedule4State);
        DeviceState.getInstance().thursdayEnabled = ViewHelper.isOnValue(body.feature.schedule4StateSwitch);
        applyItems(4, ScheduleUtils.parseEntries(body.feature.schedule4Rules));
        DeviceState.getInstance().fridayMinutes = ScheduleUtils.hexToBinary(body.feature.schedule5State);
        DeviceState.getInstance().fridayEnabled = ViewHelper.isOnValue(body.feature.schedule5StateSwitch);
        applyItems(5, ScheduleUtils.parseEntries(body.feature.schedule5Rules));
        DeviceState.getInstance().saturdayMinutes = ScheduleUtils.hexToBinary(body.feature.schedule6State);
        DeviceState.getInstance().saturdayEnabled = ViewHelper.isOnValue(body.feature.schedule6StateSwitch);
        applyItems(6, ScheduleUtils.parseEntries(body.feature.schedule6Rules));
    }

    /**
     * A null parse result clears that day's list through resetList instead of storing null;
     * otherwise the entries go to setList under the same type.
     */
    private void applyItems(int type, ArrayList<Schedule> entries) {
        if (entries == null) {
            ScheduleUtils.resetList(type);
        } else {
            ScheduleUtils.setList(type, entries);
        }
    }

    private void applyProfile(MessagePacket cmdPacket) {
        // Decodes only the first getLength() bytes with the platform default charset. A payload
        // that fails to parse yields null, and the early return leaves the holder and DeviceState
        // unchanged; the other parsers below follow the same pattern.
        DeviceConfig body = JsonUtils.parseCommandPayload(new String(cmdPacket.getData(), 0, cmdPacket.getLength()), DeviceConfig.class);
        if (body == null) return;

        // The envelope is stored before any field is read, so the holder is updated even if a
        // later field copy throws.
        callback.setRecordSource(body);

        // The computed value is stored in timezoneIndex as it stands.
        DeviceState.getInstance().timezoneIndex = ViewHelper.findTimezoneIndex(context, -1, body.datetime.tzMinute, body.datetime.tzCity);
        DeviceState.getInstance().upgradeStatus = body.status.upgradeStatus;
    }

    /**
     * Updates the unit price, the three budget limits and their switches; energy totals and the
     * power switch are left to applyRules and applyAccount.
     */
    private void applyStrategy(MessagePacket cmdPacket) {
        ConfigEnvelope body = JsonUtils.parseCommandPayload(new String(cmdPacket.getData(), 0, cmdPacket.getLength()), ConfigEnvelope.class);
        if (body == null) return;

        callback.setSchedSource(body);
        // Only the mail notify switch is copied into the notification config, not the whole
        // storage section.
        callback.getNotificationConfig().storage.notifyEnable = body.storage.smtpNotifyEnable;

        // The budget limits are also written by applyRules and applyLimits, so the packet applied
        // last decides their values.
        DeviceState.getInstance().unitPrice = new BigDecimal(body.events.unitPrice);
        DeviceState.getInstance().dayBudgetLimit = new BigDecimal(body.events.dayBudgetUpperLimit);
        DeviceState.getInstance().weekBudgetLimit = new BigDecimal(body.events.weekBudgetUpperLimit);
        DeviceState.getInstance().monthBudgetLimit = new BigDecimal(body.events.monthBudgetUpperLimit);
        DeviceState.getInstance().dayBudgetEnabled = ViewHelper.isOnValue(body.events.dayBudgetEnable);
        DeviceState.getInstance().weekBudgetEnabled = ViewHelper.isOnValue(body.events.weekBudgetEnable);
        DeviceState.getInstance().monthBudgetEnabled = ViewHelper.isOnValue(body.events.monthBudgetEnable);
    }

    private void applyPricing(MessagePacket cmdPacket) {
        PowerHistoryMessage body = JsonUtils.parseCommandPayload(new String(cmdPacket.getData(), 0, cmdPacket.getLength()), PowerHistoryMessage.class);
        if (body == null) return;

        callback.setDecoderSource(body);

        // Overwrites unitPrice, the same field applyRules, applyStrategy and applyAccount
        // touch.
        DeviceState.getInstance().unitPrice = new BigDecimal(body.events.budgetUnitPrice);

        // Hands the reported history to ChartDataUtils to fill the shared powerHistory series,
        // passing true as the final argument.
        ChartDataUtils.applyDataToSeries(body.events.history, DeviceState.getInstance().powerHistory, true);
    }

    /**
     * Runs for every what-1 packet whatever its type. The parse target is the settings
     * DeviceState, named in full because the imported app.state DeviceState singleton has the same
     * simple name.
     */
    private void applyRules(MessagePacket cmdPacket) {
        app.device.settings.DeviceState body = JsonUtils.parseCommandPayload(new String(cmdPacket.getData(), 0, cmdPacket.getLength()), app.device.settings.DeviceState.class);
        if (body == null) return;

        callback.setFrameSource(body);

        DeviceState.getInstance().powerSwitch = body.status.powerSwitch;
        DeviceState.getInstance().nextToggle = body.status.nextToggle;
        DeviceState.getInstance().unitPrice = new BigDecimal(body.events.unitPrice);
        // Event times are stored as the millisecond values parseDateToMillis returns, not as the
        // payload's date strings.
        DeviceState.getInstance().overWattTime = ViewHelper.parseDateToMillis(body.events.overWattTime);
        DeviceState.getInstance().overAmpTime = ViewHelper.parseDateToMillis(body.events.overAmpTime);
        DeviceState.getInstance().dayEnergy = new BigDecimal(body.storage.dayEnergy);
        DeviceState.getInstance().weekEnergy = new BigDecimal(body.storage.weekEnergy);
        DeviceState.getInstance().monthEnergy = new BigDecimal(body.storage.monthEnergy);
        DeviceState.getInstance().dayBudgetLimit = new BigDecimal(body.events.dayBudgetUpperLimit);
        DeviceState.getInstance().weekBudgetLimit = new BigDecimal(body.events.weekBudgetUpperLimit);
        DeviceState.getInstance().monthBudgetLimit = new BigDecimal(body.events.monthBudgetUpperLimit);
        DeviceState.getInstance().dayBudgetEnabled = ViewHelper.isOnValue(body.events.dayBudgetEnable);
        DeviceState.getInstance().weekBudgetEnabled = ViewHelper.isOnValue(body.events.weekBudgetEnable);
        DeviceState.getInstance().monthBudgetEnabled = ViewHelper.isOnValue(body.events.monthBudgetEnable);
    }

    /**
     * Copies only the three budget limits; their enable switches keep whatever the last strategy
     * or rules packet set.
     */
    private void applyLimits(MessagePacket cmdPacket) {
        NotificationConfig body = JsonUtils.parseCommandPayload(new String(cmdPacket.getData(), 0, cmdPacket.getLength()), NotificationConfig.class);
        if (body == null) return;

        callback.setStreamSource(body);
        DeviceState.getInstance().dayBudgetLimit = new BigDecimal(body.events.dayBudgetUpperLimit);
        DeviceState.getInstance().weekBudgetLimit = new BigDecimal(body.events.weekBudgetUpperLimit);
        DeviceState.getInstance().monthBudgetLimit = new BigDecimal(body.events.monthBudgetUpperLimit);
    }

    /**
     * Unlike the others, the envelope is not stored; four status fields are copied into the
     * existing power state (getPowerConfig), which must already be non-null.
     */
    private void applyAccount(MessagePacket cmdPacket) {
        // Copies the same switch, price, event-time and energy fields as applyRules, but no budget
        // limits or budget switches.
        PowerConfig body = JsonUtils.parseCommandPayload(new String(cmdPacket.getData(), 0, cmdPacket.getLength()), PowerConfig.class);
        if (body == null) return;

        DeviceState.getInstance().powerSwitch = body.status.powerSwitch;
        DeviceState.getInstance().nextToggle = body.status.nextToggle;
        DeviceState.getInstance().unitPrice = new BigDecimal(body.events.unitPrice);
        DeviceState.getInstance().overWattTime = ViewHelper.parseDateToMillis(body.events.overWattTime);
        DeviceState.getInstance().overAmpTime = ViewHelper.parseDateToMillis(body.events.overAmpTime);
        DeviceState.getInstance().dayEnergy = new BigDecimal(body.storage.dayEnergy);
        DeviceState.getInstance().weekEnergy = new BigDecimal(body.storage.weekEnergy);
        DeviceState.getInstance().monthEnergy = new BigDecimal(body.storage.monthEnergy);

        callback.getPowerConfig().status.systemTime = body.status.systemTime;
        callback.getPowerConfig().status.lastToggleTime = body.status.lastToggleTime;
        callback.getPowerConfig().status.currentAmpere = body.status.currentAmpere;
        callback.getPowerConfig().status.currentWatt = body.status.currentWatt;
    }

    /**
     * Only stores the parsed envelope in the holder; no DeviceState field changes.
     */
    private void applyRiskControl(MessagePacket cmdPacket) {
        PushConfig body = JsonUtils.parseCommandPayload(new String(cmdPacket.getData(), 0, cmdPacket.getLength()), PushConfig.class);
        if (body == null) return;

        callback.setNetSource(body);
    }

    /**
     * Stores the envelope first, then unpacks its schedule fields into DeviceState through
     * applyCategories.
     */
    private void applyDeviceConfig(MessagePacket cmdPacket) {
        ScheduleConfig body = JsonUtils.parseCommandPayload(new String(cmdPacket.getData(), 0, cmdPacket.getLength()), ScheduleConfig.class);
        if (body == null) return;

        callback.setPairSource(body);

        applyCategories(body);
    }

    private void applyReport(MessagePacket cmdPacket) {
        DaylightRequest body = JsonUtils.parseCommandPayload(new String(cmdPacket.getData(), 0, cmdPacket.getLength()), DaylightRequest.class);
        if (body == null) return;

        // Copies the device time into the existing DeviceConfig, which must already be non-null.
        callback.getDeviceConfig().status.systemTime = body.daylight.value;
    }

    private void applyWarning(MessagePacket cmdPacket) {
        // There is no parse-failure check here: whatever getCmdResult returns for the decoded text
        // is stored as the result.
        DeviceState.getInstance().testMailResult = JsonUtils.getCmdResult(new String(cmdPacket.getData(), 0, cmdPacket.getLength()));
    }

    /**
     * Takes only the upgrade status from this envelope; applyProfile writes the same field.
     */
    private void applyBanner(MessagePacket cmdPacket) {
        StatusEnvelope body = JsonUtils.parseCommandPayload(new String(cmdPacket.getData(), 0, cmdPacket.getLength()), StatusEnvelope.class);
        if (body == null) return;

        DeviceState.getInstance().upgradeStatus = body.status.upgradeStatus;
    }

    /**
     * Queues the packet for the worker thread. Only what 1 and 2 are acted on; any other code is
     * consumed with no parsing and no reply.
     */
    public void sendPacket(int what, MessagePacket cmdPacket) {
        handler.obtainMessage(what, cmdPacket).sendToTarget();
    }

    @Override
    protected void onLooperPrepared() { // handlerThread 给我们预留了一个钩子
        super.onLooperPrepared();
        handler = new WorkerHandler(this, getLooper()); // 用WorkerThread的Looper初始化 handler
    }

    /**
     * Dispatches packets on the worker looper and reports each handled one to the thread's
     * replyHandler.
     */
    private static class WorkerHandler extends WeakHandler<WorkerThread> {

        public WorkerHandler(WorkerThread reference, Looper looper) {
            super(reference, looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1: {
                    MessagePacket cmdPacket = (MessagePacket) msg.obj;

                    // Parsing finishes before the reply is sent, so the reply's receiver sees the
                    // updated DeviceState.
                    getReference().applyRules(cmdPacket);

                    // The message is obtained from this handler, but replyHandler.sendMessage
                    // retargets it, so it is delivered to replyHandler on that handler's own
                    // looper.
                    Message message = obtainMessage(1);
                    getReference().replyHandler.sendMessage(message);
                    break;
                }

                case 2: {
                    MessagePacket cmdPacket = (MessagePacket) msg.obj;

                    // The packet type selects which payload parser runs.
                    switch (cmdPacket.getType()) {
                        case 200:
                            getReference().applyAccount(cmdPacket);
                            break;
                        case 52:
                            getReference().applyRiskControl(cmdPacket);
                            break;
                        case 51:
                            getReference().applyLimits(cmdPacket);
                            break;
                        case 53:
                            getReference().applyStrategy(cmdPacket);
                            break;
                        case 56:
                            getReference().applyPricing(cmdPacket);
                            break;
                        case 101:
                            getReference().applyWarning(cmdPacket);
                            break;
                        case 55:
                            getReference().applyReport(cmdPacket);
                            break;
                        case 54:
                            getReference().applyProfile(cmdPacket);
                            break;
                        case 50:
                            getReference().applyDeviceConfig(cmdPacket);
                            break;
                        case 57:
                            getReference().applyBanner(cmdPacket);
                            break;
                        // Any type not listed above parses nothing, yet still gets the reply
                        // below.
                        default:
                            break;
                    }

                    // The packet type travels as a boxed Integer in obj, not in arg1, so the
                    // receiver must read msg.obj; for example a type-56 packet replies with what 2
                    // and obj 56.
                    Message message = obtainMessage(2, cmdPacket.getType());
                    getReference().replyHandler.sendMessage(message);
                    break;
                }

                // Unknown what codes send no reply.
                default:
                    break;
            }


        }
    }
}
