/*
 * Shows a smart plug's alarm page in one of two modes, chosen by comparing DeviceState's
 * nextToggle value, copied into alarmState, with normalState. Below normalState it lists day, week
 * and month energy use with its cost at the unit price, and paints a period red when its usage
 * reaches an enabled limit. Otherwise it shows either the over-current or the over-power panel,
 * with the time the plug was switched off. bindViews must inflate the layout before updateViews
 * draws, and loadValues must fill the fields before it. The OK button uses the same mode test to
 * either request the next page or send a do command through the host's UI controller.
 */
package com.garmetra.edilife.smartplug.page;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.cgi.ViewHelper;

import com.garmetra.edilife.R;

import app.device.settings.EventsEnvelope;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.state.DeviceState;

import app.mainframe.MainFragment;

public class PlugUsageAlarm extends BasePage implements View.OnClickListener {
    /// 一般状态
    private final int normalState = -4;

    /// 星期统计
    private View weekLayout;
    private TextView weekPower;
    private TextView weekPowerTitle;
    /// 月统计
    private View monthLayout;
    private TextView monthPower;
    private TextView monthTitle;
    /// 天统计
    private View dayLayout;
    private TextView todayPower;
    private TextView todayPowerTitle;

    /// 当前统计
    private View currentLayout;
    /// 功率统计
    private View powerLayout;

    /// 日使用
    private BigDecimal dayUsage;
    private BigDecimal weekUsage;
    private BigDecimal monthUsage;

    /// 电流告警、功率告警的关闭时间
    private long currentOffTime;
    private long powerOffTime;

    /// 电流 关
    private TextView currentAlarmText;
    /// 功率 关
    private TextView powerAlarmText;

    /// 电价
    private BigDecimal rate;

    private MainFragment host;

    /// 提示消息
    private TextView errorMsg;
    /**
     * Copied from DeviceState on each loadValues call; updateViews and onClick both branch on it,
     * so they always agree on the mode.
     */
    private int alarmState;
    private View titleView;
    // 日功率限制
    private BigDecimal dayLimit;
    // 星期功率限制
    private BigDecimal weekLimit;
    // 月功率限制
    private BigDecimal monthLimit;
    private boolean dayAlarmEnabled;
    private boolean weekAlarmEnabled;
    private boolean monthAlarmEnabled;

    /**
     * Views are inflated in setup, but nothing is drawn until refreshView calls updateViews.
     */
    public PlugUsageAlarm(MainFragment host) {
        super(host.getActivity().getApplicationContext());
        this.host = host;
        setup();
    }

    private void setup() {
        loadValues();
        bindViews();
    }

    /**
     * Traced through: alarmState -5 shows the three usage rows, -2 shows the current panel, and
     * -3, -4 or any higher value shows the power panel.
     */
    private void updateViews() {
        if (alarmState < normalState) {
            titleView.setVisibility(android.view.View.VISIBLE);
            dayLayout.setVisibility(android.view.View.VISIBLE);
            weekLayout.setVisibility(android.view.View.VISIBLE);
            monthLayout.setVisibility(android.view.View.VISIBLE);
            currentLayout.setVisibility(android.view.View.GONE);
            powerLayout.setVisibility(android.view.View.GONE);

            /// 显示用电量与电费
            errorMsg.setText(R.string.usage_alarm_explain);
            BigDecimal dayCost = ViewHelper.multiplySafely(dayUsage, rate);
            BigDecimal weekCost = ViewHelper.multiplySafely(weekUsage, rate);
            BigDecimal monthCost = ViewHelper.multiplySafely(monthUsage, rate);
            // A period's text is set only when its usage is above zero. Zero usage leaves that row
            // with the text it already had.
            if (dayUsage.compareTo(BigDecimal.ZERO) > 0) {
                todayPower.setText(dayUsage + getContext().getString(R.string.sp_kwh) + "/" + getContext().getString(R.string.money) + dayCost);
            }
            if (weekUsage.compareTo(BigDecimal.ZERO) > 0) {
                weekPower.setText(weekUsage + getContext().getString(R.string.sp_kwh) + "/" + getContext().getString(R.string.money) + weekCost);
            }
            if (monthUsage.compareTo(BigDecimal.ZERO) > 0) {
                monthPower.setText(monthUsage + getContext().getString(R.string.sp_kwh) + "/" + getContext().getString(R.string.money) + monthCost);
            }
            // 显示警告颜色
            if (dayUsage.compareTo(dayLimit) >= 0 && dayAlarmEnabled) {
                dayLayout.setBackgroundColor(getResources().getColor(R.color.my_red));
                todayPower.setTextColor(Color.WHITE);
                todayPowerTitle.setTextColor(Color.WHITE);
            }
            if (weekUsage.compareTo(weekLimit) >= 0 && weekAlarmEnabled) {
                weekLayout.setBackgroundColor(getResources().getColor(R.color.my_red));
                weekPower.setTextColor(Color.WHITE);
                weekPowerTitle.setTextColor(Color.WHITE);
            }
            if (monthUsage.compareTo(monthLimit) >= 0 && monthAlarmEnabled) {
                monthLayout.setBackgroundColor(getResources().getColor(R.color.my_red));
                monthPower.setTextColor(Color.WHITE);
                monthTitle.setTextColor(Color.WHITE);
            }
        } else {
            titleView.setVisibility(android.view.View.GONE);
            dayLayout.setVisibility(android.view.View.GONE);
            weekLayout.setVisibility(android.view.View.GONE);
            monthLayout.setVisibility(android.view.View.GONE);
            // Formats with the default locale and time zone.
            DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            // Only -2 selects the current panel; every other value in this branch falls to the
            // power panel.
            if (alarmState == -2) {
                /// 电流告警
                currentLayout.setVisibility(android.view.View.VISIBLE);
                powerLayout.setVisibility(android.view.View.GONE);

                if (currentOffTime > 0) {
                    currentAlarmText.setText(host.getResources().getString(R.string.turn_off_while_current_at) + " " + sdf.format(new Date(currentOffTime)));
                }
            } else {
                /// 功率告警
                currentLayout.setVisibility(android.view.View.GONE);
                powerLayout.setVisibility(android.view.View.VISIBLE);
                if (powerOffTime > 0) {
                    powerAlarmText.setText(host.getResources().getString(R.string.turn_off_while_power_at) + " " + sdf.format(new Date(powerOffTime)));
                }
            }
            errorMsg.setText(R.string.current_power_alarm_explain);
        }
    }

    @Override
    public void onEditButtonClick() {

    }

    @Override
    public void onLeftButtonClick() {

    }

    @Override
    public void onRightButtonClick() {

    }

    /**
     * Values must be reloaded before the redraw. updateViews compares the usages and limits, and
     * they are null until loadValues has run.
     */
    @Override
    public void refreshView() {
        loadValues();
        updateViews();
    }

    public void bindViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.sp_plug_setting_alarm, this, true);

        errorMsg = (TextView) findViewById(R.id.error_msg);
        todayPower = (TextView) findViewById(R.id.plug_today_power);
        weekPower = (TextView) findViewById(R.id.plug_week_power);
        monthPower = (TextView) findViewById(R.id.plug_month_power);
        currentAlarmText = (TextView) findViewById(R.id.plug_current_alarm);
        powerAlarmText = (TextView) findViewById(R.id.plug_power_alarm);
        titleView = findViewById(R.id.title);
        dayLayout = findViewById(R.id.day_layout);
        todayPowerTitle = (TextView) findViewById(R.id.plug_today_power_title);
        weekLayout = findViewById(R.id.week_layout);
        weekPowerTitle = (TextView) findViewById(R.id.plug_week_power_title);
        monthLayout = findViewById(R.id.month_layout);
        monthTitle = (TextView) findViewById(R.id.plug_month_power_title);
        currentLayout = findViewById(R.id.current_layout);
        powerLayout = findViewById(R.id.power_layout);
        findViewById(R.id.ok).setOnClickListener(this);
        findViewById(R.id.ok).setFocusableInTouchMode(true);
    }

    /**
     * Every usage and limit is rounded to three decimals the same way, so updateViews compares
     * them at equal precision.
     */
    public void loadValues() {
        alarmState = DeviceState.getInstance().nextToggle;
        // WorkerThread keeps the over-watt time in overWattTime and the over-ampere time in overAmpTime
        currentOffTime = DeviceState.getInstance().overAmpTime;
        powerOffTime = DeviceState.getInstance().overWattTime;
        rate = DeviceState.getInstance().unitPrice;
        dayUsage = ViewHelper.roundToThreeDecimals(DeviceState.getInstance().dayEnergy);
        weekUsage = ViewHelper.roundToThreeDecimals(DeviceState.getInstance().weekEnergy);
        monthUsage = ViewHelper.roundToThreeDecimals(DeviceState.getInstance().monthEnergy);
        dayLimit = ViewHelper.roundToThreeDecimals(DeviceState.getInstance().dayBudgetLimit);
        weekLimit = ViewHelper.roundToThreeDecimals(DeviceState.getInstance().weekBudgetLimit);
        monthLimit = ViewHelper.roundToThreeDecimals(DeviceState.getInstance().monthBudgetLimit);
        dayAlarmEnabled = DeviceState.getInstance().dayBudgetEnabled;
        weekAlarmEnabled = DeviceState.getInstance().weekBudgetEnabled;
        monthAlarmEnabled = DeviceState.getInstance().monthBudgetEnabled;
    }

    /**
     * In usage mode, OK requests the next page by number. In the alarm modes, it sends an
     * EventsEnvelope carrying powerOffAlarm as a do command through the UI controller.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok:
                if (alarmState < normalState) {
                    ViewHelper.sendNextTarget(getContext(), 17);
                } else {
                    EventsEnvelope obj = new EventsEnvelope();
                    obj.events.powerOffAlarm = 31;
                    String jsonRequest = host.getUiController().buildDoCommand(obj);
                    host.getUiController().runJob(103, jsonRequest, 2);
                }
                break;
        }
    }


    /**
     * All three header buttons keep their current images; only the visibility argument is passed
     * on.
     */
    @Override
    public void setBtnStyle(int visibility) {
        ViewHelper.updateButtonState(host.leftButton, host.leftButton.getImageResource(), 8, visibility);
        ViewHelper.updateButtonState(host.rightButton, host.rightButton.getImageResource(), 8, visibility);
        ViewHelper.updateButtonState(host.editButton, host.editButton.getImageResource(), 8, visibility);
    }

    @Override
    public void setTitle() {
        // The title shows the device's label from DeviceState rather than a fixed page title.
        ViewHelper.fadeOutAndSetString(host.titleText,DeviceState.getInstance().deviceLabel);
    }
}
