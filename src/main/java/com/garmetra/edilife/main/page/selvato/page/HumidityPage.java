/*
 * Lets the user set a humidity threshold from 0 to 100 and a condition (1 less or equal, 2 greater
 * or equal) for the rule. A picker, an optional dialog picker and a bar are kept in step through
 * selectedValue. loadFromRule seeds conditionType and selectedValue before setupView builds the
 * widgets that read them. Each change to selectedValue, from a picker touch or the dialog's
 * positive button, is followed by syncBar. Hiding the page commits the choice: in page mode 0 the
 * rule moves on to the action list, and in mode 1 it is stored at ruleIndex and sent by connecting
 * to the rule's device.
 */
package com.garmetra.edilife.main.page.selvato.page;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.garmetra.edilife.R;
import com.garmetra.edilife.main.page.SelvaToFragment;
import com.garmetra.edilife.main.page.selvato.widget.CustomBar;
import com.garmetra.edilife.main.page.selvato.widget.PickerView;

import device.control.LocalDeviceController;
import app.mainframe.ActionListener;
import app.mainframe.DialogButtonListener;
import app.device.rule.SelvaTo;
import app.rule.model.Device;
import app.rule.model.RuleValue;
import rulestore.RuleManager;
import app.cgi.ViewHelper;
import app.rules.util.RuleUtils;

public class HumidityPage extends BaseListPage implements DialogButtonListener, ActionListener {

    /**
     * New-rule constructor. ruleIndex keeps its default 0, and only editHumidityRule reads it.
     */
    public HumidityPage(SelvaToFragment host, SelvaTo rule) {
        super(host.getActivity().getApplicationContext());
        this.host = host;
        this.rule = rule;
        init();
    }

    /**
     * Edit-mode constructor. editHumidityRule later sends the rule for this same index.
     */
    public HumidityPage(SelvaToFragment host, int ruleIndex) {
        super(host.getActivity().getApplicationContext());
        this.host = host;
        this.ruleIndex = ruleIndex;
        rule = RuleManager.getInstance().getRules().get(ruleIndex);

        init();
    }

    private void init() {
        loadFromRule();
        setupView();
    }

    /**
     * Builds 101 labels from 000 to 100, so a picker index equals the humidity value: index 7
     * shows 007 and 45 shows 045. That is why setCurrentItem(selectedValue) and getCurrentItem()
     * need no conversion.
     */
    private void setupPicker() {
        final String[] list = new String[101];
        for (int i = 0, n = 0; i < list.length; i++, n++) {
            if (n < 10) {
                list[i] = "00" + String.valueOf(n);
            } else if (n < 100) {
                list[i] = "0" + String.valueOf(n);
            } else {
                list[i] = String.valueOf(n);
            }
        }
        picker.setUnit("");
        picker.setAdapterList(list);
        picker.setCurrentItem(selectedValue);
        picker.setOnTouchListener(new PickerTouchListener());
    }

    private void setupBar() {
        // Called from a global layout listener that is never removed, so it runs on each layout
        // pass and animates to the current selectedValue.
        bar.setRange(100, 0)
                .setPaintColor(getContext().getResources().getColor(R.color.darker_blue))
                .setMode(2)
                .animateTo(selectedValue);
    }

    // condition 1: less or equal, 2: greater or equal
    private void updateConditionIcon(int condition) {
        // Any other value leaves the icon as it is.
        if (condition == 1) {
            conditionSwitch.setImageResource(R.drawable.m_le_condition);
        } else if (condition == 2) {
            conditionSwitch.setImageResource(R.drawable.m_ge_condition);
        }
    }

    private void syncBar() {
        bar.animateTo(selectedValue);
    }

    @Override
    public void onDialogButtonClick(String dialogTag, Dialog dlg, int which) {
        // Only the yesno dialog is handled. Its positive button takes the dialog picker's index as
        // the new value, which maps directly to a percent, and then updates the bar. Other buttons
        // are ignored.
        if (dialogTag.equals("yesno")) {
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    dlg.cancel();
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    int centerItem = ((PickerView) dlg.findViewById(R.id.value_picker)).getCurrentItem();
                    selectedValue = centerItem;
                    syncBar();
                    dlg.cancel();
                    break;
            }
        }
    }

    @Override
    public void onDialogShow(String dialogTag, Dialog dlg) {
        if (dialogTag.equals("yesno")) {
            // Same 000 to 100 labels as setupPicker, so the dialog opens at the current
            // selectedValue.
            final String[] list = new String[101];
            for (int i = 0, n = 0; i < list.length; i++, n++) {
                if (n < 10) {
                    list[i] = "00" + String.valueOf(n);
                } else if (n < 100) {
                    list[i] = "0" + String.valueOf(n);
                } else {
                    list[i] = String.valueOf(n);
                }
            }
            PickerView picker = (PickerView) dlg.findViewById(R.id.value_picker);
            picker.setUnit("");
            picker.setAdapterList(list);
            picker.setCurrentItem(selectedValue);
            picker.setOnTouchListener(new PickerTouchListener());
        }
    }

    @Override
    public void goBack() {
        host.postSlidePreviousPage();
    }

    /**
     * Leaving the page is what commits the threshold; no other step in this class writes it.
     */
    @Override
    public void onHidden() {
        // page mode 0: new rule, 1: edit rule
        if (host.getPageMode() == 0) {
            addHumidityRule(0);
        } else if (host.getPageMode() == 1) {
            editHumidityRule(0);
        }
    }

    @Override
    public void refreshList() {
        host.infoTitleLayout.setVisibility(View.GONE);
        updateConditionIcon(conditionType);
        syncBar();
    }

    /**
     * Page mode 0 path. Nothing is stored in RuleManager and no connection is made here. The
     * device's moisture values are read by the rule's smartbridge uid and applied, and then the
     * action step is pushed with the same rule object.
     */
    public void addHumidityRule(int requestType) {
        // condition 1: less or equal, 2: greater or equal, as on the temperature page
        rule.setEventCondition(conditionType)
                .setValueText(String.valueOf(selectedValue));

        RuleValue.RuleValueAccessor _value = rule.getDevice().getRuleValue(rule.getSmartbridgeUid()).getMoisture();
        RuleUtils.applyRuleValues(rule, _value);
        host.postAddPageSlide(new ActionListPage(host, rule));
    }

    public void editHumidityRule(int requestType) {
        // The value is stored as plain decimal text, for example 45 becomes 45, which loadFromRule
        // reads back with Integer.valueOf.
        rule.setEventCondition(conditionType)
                .setValueText(String.valueOf(selectedValue));
        // The rule becomes RuleManager's edit rule before applyRuleValues runs on it. Request type 3 is
        // set before connecting so the reply is handled as an edit.
        RuleManager.getInstance().updateRule(rule, ruleIndex);

        RuleValue.RuleValueAccessor _value = rule.getDevice().getRuleValue(rule.getSmartbridgeUid()).getMoisture();
        RuleUtils.applyRuleValues(rule, _value);
        // request type 3: edit rule
        host.setRequestType(3);
        Device targetDevice = rule.getDevice();
        LocalDeviceController.getInstance().connect(
                targetDevice.getName(),
                targetDevice.getMac(),
                targetDevice.getUsername(),
                targetDevice.getPassword());
    }

    @Override
    public void setBtnStyle(int pressedBtnId) {
        ViewHelper.updateButtonState(host.leftButton,
                R.drawable.m_back, View.VISIBLE, pressedBtnId);
        // The right button shows save in edit mode and next in new-rule mode.
        if (host.getPageMode() == 1) {
            ViewHelper.updateButtonState(host.rightButton,
                    R.drawable.sp_save, View.VISIBLE, pressedBtnId);
        } else if (host.getPageMode() == 0) {
            ViewHelper.updateButtonState(host.rightButton,
                    R.drawable.m_next, View.VISIBLE, pressedBtnId);
        }
    }

    @Override
    public void setTitle() {

        if (host.getPageMode() == 0) {
            ViewHelper.fadeOutAndSetString(host.titleView,
                    host.getResources().getString(R.string.m_smart_rule_step_title) + " " + (host.flipper.getChildCount() - 1));
        } else if (host.getPageMode() == 1) {
            ViewHelper.fadeOutAndSetString(host.titleView, host.getResources().getString(R.string.m_smart_rule_edit_title));
        }
    }

    private SelvaToFragment host;
    private SelvaTo rule;
    private int ruleIndex;

    /**
     * 1 or 2; loadFromRule maps 0 to 1, and the toggle maps any value other than 1 to 1.
     */
    private int conditionType;
    /**
     * Picker index, equal to the humidity percent, 0 to 100.
     */
    private int selectedValue;

    public void setupView() {

        LayoutInflater.from(getContext()).inflate(R.layout.m_selvato_humidity_page, this, true);

        conditionSwitch = (ImageButton) findViewById(R.id.sm_hum_condition_switch);
        picker = (PickerView) findViewById(R.id.sm_hum_picker);
        bar = (CustomBar) findViewById(R.id.sm_hum_bar);

        setupPicker();

        // The bar is set up only after it has been laid out, through the global layout callback.
        bar.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            setupBar();
        });

        // The picker also gets this listener, but onClick acts only on conditionSwitch.
        ConditionClickListener l = new ConditionClickListener(this);
        conditionSwitch.setOnClickListener(l);
        picker.setOnClickListener(l);
    }

    public void loadFromRule() {
        // A stored condition of 0 becomes 1. Empty value text gives a default of 20; any other
        // text is parsed as an integer, and text that is not a number makes Integer.valueOf throw
        // NumberFormatException.
        if (rule.getEventCondition() == 0) {
            conditionType = 1;
        } else {
            conditionType = rule.getEventCondition();
        }

        if (rule.getValueText().isEmpty()) {
            selectedValue = 20;
        } else {
            selectedValue = Integer.valueOf(rule.getValueText());
        }
    }

    private ImageButton conditionSwitch;
    private PickerView picker;
    private CustomBar bar;

    /**
     * Static, so it reaches the page only through the reference it holds.
     */
    private static class ConditionClickListener implements View.OnClickListener {

        private final HumidityPage page;

        public ConditionClickListener(HumidityPage page) {
            this.page = page;
        }

        /**
         * 1 becomes 2; 2, or any other value, becomes 1.
         */
        private int toggleCondition(int cond) {
            if (cond == 1) {
                return 2;
            } else {
                return 1;
            }
        }

        @Override
        public void onClick(View v) {
            if (v == page.conditionSwitch) {
                page.conditionType = toggleCondition(page.conditionType);
                page.updateConditionIcon(page.conditionType);
            }
        }
    }

    /**
     * Inner class, so it writes the page's selectedValue directly.
     */
    private class PickerTouchListener implements View.OnTouchListener {

        float downY = 0.0f;
        float deltaf = 0.0f;

        public PickerTouchListener() {
            super();
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true consumes every event, so the picker's own onTouchEvent is not called.
            // Here scrolling is driven only by fling and snapToItem.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (v instanceof PickerView) {
                        downY = event.getY();
                        ((PickerView) v).stopScroll();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (v instanceof PickerView) {
                        PickerView pv = (PickerView) v;
                        pv.snapToItem();
                        // The value is read after snapToItem, so it is a whole item index and not
                        // a position between two items.
                        selectedValue = pv.getCurrentItem();
                        syncBar();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (v instanceof PickerView) {
                        float y = event.getY();
                        // downY is only set on touch-down, so the delta is measured from the
                        // starting point. For example, a finger 60 px above it gives fling(3.0),
                        // and dragging downward gives negative values.
                        deltaf = (downY - y) / 20.0f;
                        ((PickerView) v).fling(deltaf);
                    }
                    break;
            }
            return true;
        }
    }
}
