/*
 * Handles a device picked on the event step. onStatus passes the tapped position to selectDevice,
 * which reads the device from the adapter's extra items. For temperature (4) or humidity (204)
 * events it copies that device's values into the rule, sets the device on the rule and pushes an
 * ActionListPage built from the same rule object. host, rule, adapter and recyclerView are used by
 * every step.
 */
package com.garmetra.edilife.main.page.selvato.page;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.garmetra.edilife.R;
import com.garmetra.edilife.main.page.SelvaToFragment;

import device.control.StatusListener;
import app.device.rule.SelvaTo;
import app.rule.model.Device;
import selvato.RuleItemAdapter;
import app.cgi.ViewHelper;
import app.rules.util.RuleUtils;

public class EventDevicePage extends BaseListPage implements StatusListener{

	protected EventDevicePage(){
		super(null);
	}

	@Override
	public void onStatus(int requestType) {
		selectDevice(requestType);
	}

	@Override
	public void goBack() {
		host.postSlidePreviousPage();
	}

	@Override
	public void onHidden() {}

	@Override
	public void refreshList() {
		recyclerView.setAdapter(adapter);
		host.infoTitle.setText(R.string.m_smart_rule_select_event_device);
		host.infoTitleLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * The values are applied from sup before setDevice runs, so they come from the newly picked
	 * device and not from the rule's previous one. Any other event type goes straight to
	 * setDevice.
	 */
	public void selectDevice(int requestType){
		Device sup = adapter.getExtraItem(requestType);

		applyDeviceSelection(sup);
		rule.setDevice(sup);
		host.postAddPageSlide(new ActionListPage(host, rule));
	}

	@Override
	public void setBtnStyle(int pressedBtnId) {
		ViewHelper.updateButtonState(host.leftButton, 
				host.leftButton.getImageResource(), 
				View.VISIBLE, pressedBtnId);
		ViewHelper.updateButtonState(host.editButton, 
				host.editButton.getImageResource(), View.GONE, pressedBtnId);
		ViewHelper.updateButtonState(host.rightButton, 
				host.rightButton.getImageResource(), View.GONE, pressedBtnId);
	}

	@Override
	public void setTitle() {
		// page mode 0: new rule
		if(host.getPageMode() == 0){
			// Only page mode 0 sets a title here; the step number is the flipper's child count
			// minus one.
			ViewHelper.fadeOutAndSetString(host.titleView, "Step "+ (host.flipper.getChildCount() - 1));
		}


	}

	private SelvaToFragment host;
	private SelvaTo rule;
    private RuleItemAdapter adapter;

    private RecyclerView recyclerView;

    // device kind 4: temperature, 204: humidity
    private void applyDeviceSelection(Device sup) {
        if(rule.getEventType() == 4){
            RuleUtils.applyRuleBounds(rule,sup.getRuleValue(rule.getSmartbridgeUid()).getTemperature());
        }else if(rule.getEventType() == 204){
            RuleUtils.applyRuleValues(rule,sup.getRuleValue(rule.getSmartbridgeUid()).getMoisture());
        }
    }
}
