/*
 * Builds the action step from the host's LAN devices, leaving out every device whose MAC equals
 * that of the rule's own device. Construction runs init: loadActionsIfNeeded fills actions,
 * typeIcons and adapter unless the host's request type is 1, and then setupView inflates the list.
 * The adapter is attached later by a posted refreshList. A tap comes back through onStatus, which
 * branches on the host's page mode: mode 0 stores the rule at index -1 with request type 2, and
 * mode 1 stores it at ruleIndex with request type 3. Both branches then connect to the rule's own
 * device.
 */
package com.garmetra.edilife.main.page.selvato.page;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garmetra.edilife.R;
import com.garmetra.edilife.main.page.SelvaToFragment;

import device.control.LocalDeviceController;
import device.control.StatusListener;
import app.device.rule.SelvaTo;
import app.rule.model.ActionItem;
import app.rule.model.Device;
import rulestore.RuleManager;
import selvato.RuleItemAdapter;
import app.cgi.ViewHelper;
import app.rules.util.RuleUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the actions offered by every LAN device except the rule's own device. Tapping one
 * completes the rule, makes it the one being sent and connects to the rule's own device.
 */
public class ActionListPage extends BaseListPage implements StatusListener{

	private SelvaToFragment host;
	private RecyclerView recyclerView;
	private RuleItemAdapter adapter;
	private List<ActionItem> actions;
	private int ruleIndex;
	private SelvaTo rule;
	private RecyclerView.LayoutManager layoutManager;

	/**
	 * New-rule constructor. ruleIndex keeps its default 0, and only editAction reads it.
	 */
	public ActionListPage(SelvaToFragment m_showTimePage, SelvaTo rule) {
		super(m_showTimePage.getActivity().getApplicationContext());

		this.host = m_showTimePage;
		this.rule = rule;

		init();
	}

	/**
	 * Edit constructor. It takes the rule from RuleManager's list by position, so ruleIndex must
	 * be a valid index into that list or get throws.
	 */
	public ActionListPage(SelvaToFragment selvaToFragment, int ruleIndex) {
		super(selvaToFragment.getActivity().getApplicationContext());
		this.host = selvaToFragment;
		this.ruleIndex = ruleIndex;
		rule = RuleManager.getInstance().getRules().get(ruleIndex);

		init();
	}

	/**
	 * Walks the devices in list order, skips any whose MAC equals excluding, and appends each
	 * remaining device's actions after stamping that device on them. setDevice changes the
	 * device's own ActionItem objects. Example: A with 2 actions, excluded B, and C with 1 action
	 * give 3 items, A's first. A device whose getActions returns null adds nothing.
	 */
	private synchronized List<ActionItem> collectActionsExcluding(List<Device> list, String excluding) {
		List<ActionItem> collectedItems = new ArrayList<ActionItem>();
		for (Device sup : list) {
			if (sup.getMac().equals(excluding)) {
				continue;
			}
			List<ActionItem> sups = sup.getActions();
			if (sups != null) {
				for (ActionItem _action : sups) {
					_action.setDevice(sup);
					collectedItems.add(_action);
				}
			}
		}
		return collectedItems;
	}

	/**
	 * loadActionsIfNeeded runs before setupView, but the refreshList it posts runs later, so
	 * recyclerView is set by the time the adapter is attached.
	 */
	private void init() {
		loadActionsIfNeeded();
		setupView();
	}

	private void loadActions() {
		actions = new ArrayList<ActionItem>();
		// rule.getDevice() must already be set; the event step sets it before this page is
		// created.
		actions = collectActionsExcluding(host.getLanDevices(), rule.getDevice().getMac());
		int count = actions.size();
		// Icons are index-aligned with actions, so adapter position i pairs actions.get(i) with
		// typeIcons[i].
		Drawable[] typeIcons = new Drawable[count];
		for (int i = 0; i < count; i++) {
			typeIcons[i] = getResources().getDrawable(RuleUtils.getEventIcon(actions.get(i).getTypeCode()));
		}
		adapter = new RuleItemAdapter(this, host.getContext(), actions, typeIcons);
		// Posted to the view's queue so refreshList runs after the constructor has finished,
		// including setupView.
		post(() -> {
			refreshList();
		});
	}

	@Override
	public void onStatus(int pos) {
		// page mode 0: new rule, 1: edit rule
		if (host.getPageMode() == 0) {
			addAction(pos);
		} else if (host.getPageMode() == 1) {
			editAction(pos);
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
		// actions is still null when loading was skipped for request type 1. The list is then left
		// as it is and the waiting indicator stays up.
		if(actions == null)return;

		// An empty list shows the no-support message, and no adapter is attached.
		if(actions.size() > 0){
			recyclerView.setAdapter(adapter);

			host.infoTitle.setText(R.string.m_smart_rule_select_action_type);
			host.infoTitleLayout.setVisibility(View.VISIBLE);
		}else{
			host.infoTitle.setText(R.string.m_smart_rule_no_support_action);
			host.infoTitleLayout.setVisibility(View.VISIBLE);
		}
		host.hideWaiting();
	}

	/**
	 * requestType is the tapped adapter position. The action type and target come from that item.
	 * The rule is stored with index -1 and request type 2 before connect. The connection goes to
	 * rule.getDevice(), the event device, not to the action target.
	 */
	public void addAction(int requestType){
		rule.setActionType(adapter.getItem(requestType).getTypeCode());
		rule.setActionTarget(adapter.getItem(requestType).getDevice())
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
	 * Same steps as addAction, but the rule is stored at ruleIndex and request type 3 is set.
	 */
	public void editAction(int requestType){
		rule.setActionType(adapter.getItem(requestType).getTypeCode());
		rule.setActionTarget(adapter.getItem(requestType).getDevice())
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
	public void setupView(){
		// Inflates into this view itself (attachToRoot true), so findViewById below finds the
		// list.
		LayoutInflater.from(getContext()).inflate(R.layout.m_selvato_list_page, this, true);

		recyclerView = (RecyclerView)findViewById(R.id.sr_recycle_list);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(layoutManager);
	}

	/**
	 * Request type 1 skips loading, so actions stays null and refreshList does nothing.
	 */
	public void loadActionsIfNeeded() {
		if(host.getRequestType() != 1){
			loadActions();
		}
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
		
		if(this.host.getPageMode() == 0){
			// The step number is the flipper's child count minus one. For example, 3 pages give
			// the step title followed by 2.
			ViewHelper.fadeOutAndSetString(this.host.titleView, this.host.getResources().getString(R.string.m_smart_rule_step_title)+ " "+ (this.host.flipper.getChildCount() - 1));
		}else if(this.host.getPageMode() == 1){
			ViewHelper.fadeOutAndSetString(this.host.titleView, this.host.getResources().getString(R.string.m_smart_rule_edit_title));
		}
	}

}
