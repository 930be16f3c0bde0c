package com.garmetra.edilife.main.page.selvato.page;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.garmetra.edilife.R;
import com.garmetra.edilife.main.page.SelvaToFragment;

import device.control.LocalDeviceController;
import device.control.StatusListener;
import app.device.rule.SelvaTo;
import app.rule.model.Device;
import rulestore.RuleManager;
import selvato.RuleItemAdapter;
import app.cgi.ViewHelper;

/**
 * Action step where a whole device is picked as the target. The choice is written into the rule,
 * the rule becomes the one being sent, and a connection to the rule's own device is opened.
 */
public class ActionDevicePage extends BaseListPage implements StatusListener{

	private SelvaTo rule;
	private SelvaToFragment host;
	private RuleItemAdapter adapter;
	private int ruleIndex;
	
	/**
	 * Which path runs depends on the host's page mode. A mode other than 0 or 1 ignores the
	 * selection.
	 */
	@Override
	public void onStatus(int requestType) {
		
		// page mode 0: new rule, 1: edit rule
		if(host.getPageMode() == 0){
			selectNewDevice(requestType);
		}else if(host.getPageMode() == 1){
			editDeviceRule(requestType);
		}
		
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
		host.infoTitle.setText(R.string.m_smart_rule_select_action_device);
		host.infoTitleLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The rule becomes RuleManager's edit rule, and request type 2 is set, before connect is called. This
	 * makes the status that comes back get handled as an add.
	 */
	public void selectNewDevice(int requestType){
		rule.setActionTarget(adapter.getExtraItem(requestType))
			.setEnabled(true)
			.setStatus(0);
		
		RuleManager.getInstance().updateRule(rule, -1);

		// request type 2: add rule
		host.setRequestType(2);
		Device targetDevice = rule.getDevice();
		LocalDeviceController.getInstance().connect(
				targetDevice.getName(), 
				targetDevice.getMac(), 
				targetDevice.getUsername(),
				targetDevice.getPassword());
	}
	
	/**
	 * The rule is sent for ruleIndex, so ruleIndex must still point at this rule in
	 * RuleManager. Request type 3 marks the following connect as an edit.
	 */
	public void editDeviceRule(int requestType){
		rule.setActionTarget(adapter.getExtraItem(requestType))
		.setEnabled(true)
		.setStatus(0);
	
		RuleManager.getInstance().updateRule(rule, ruleIndex);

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
				host.leftButton.getImageResource(), 
				View.VISIBLE, pressedBtnId);
		ViewHelper.updateButtonState(host.editButton, 
				host.editButton.getImageResource(), View.GONE, pressedBtnId);
		ViewHelper.updateButtonState(host.rightButton, 
				host.rightButton.getImageResource(), View.GONE, pressedBtnId);
	}

	@Override
	public void setTitle() {

		if(host.getPageMode() == 0){
			// The step number is the flipper's child count minus one. For example, 4 pages gives
			// "Step 3".
			ViewHelper.fadeOutAndSetString(host.titleView, "Step "+ (host.flipper.getChildCount() - 1));
		}else if(host.getPageMode() == 1){
			ViewHelper.fadeOutAndSetString(host.titleView, "Edit");
		}

	}

	private RecyclerView recyclerView;

	protected ActionDevicePage() {
		super(null);
	}
}
