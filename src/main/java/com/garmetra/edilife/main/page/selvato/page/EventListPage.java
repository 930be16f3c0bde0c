/*
 * Lists the events of every host LAN device, with no device excluded, and turns a tapped event
 * into the event half of the rule. Loading works as on the action step: it is skipped when the
 * host's request type is 1, and refreshList is posted after the adapter is built. getData is the
 * other way in. It asks the host to connect to LAN devices and loads directly only when that call
 * returns false. selectEvent checks the per-host rule limit, writes the event fields and pushes
 * the next page by event type: temperature, humidity or the action list.
 */
package com.garmetra.edilife.main.page.selvato.page;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garmetra.edilife.R;
import com.garmetra.edilife.main.page.SelvaToFragment;

import device.control.StatusListener;
import app.device.rule.SelvaTo;
import app.rule.model.ActionItem;
import app.rule.model.Device;
import rulestore.RuleManager;
import selvato.RuleItemAdapter;
import app.cgi.DialogFactory;
import app.cgi.ViewHelper;
import app.rules.util.RuleUtils;

import java.util.ArrayList;
import java.util.List;

public class EventListPage extends BaseListPage implements StatusListener{

    private RuleItemAdapter adapter;
    private List<ActionItem> events;

    private RecyclerView recyclerView;
    private SelvaToFragment host;
    private SelvaTo rule;

    /**
     * The context passed to the base class is the Application object.
     */
    public EventListPage(SelvaToFragment m_showTimePage, SelvaTo rule) {
        super(m_showTimePage.getActivity().getApplication());

        this.host = m_showTimePage;
        this.rule = rule;

        init();
    }

    /**
     * Gives events a non-null list; loadEvents replaces it with the collected list right after.
     */
    private void ensureEvents(){
        if(events == null){
            events = new ArrayList<ActionItem>();
        }
    }

	/**
	 * Appends every device's events in list order after stamping the owning device on each item,
	 * so the items are changed in place. Devices whose getEvents returns null add nothing.
	 */
	private synchronized List<ActionItem> collectEvents(List<Device> devices) {
		List<ActionItem> collectedItems = new ArrayList<ActionItem>();
		for (Device sup : devices) {
			List<ActionItem> sups = sup.getEvents();
			if (sups != null) {
				for (ActionItem item : sups) {
					item.setDevice(sup);
					collectedItems.add(item);
				}
			}
		}
		return collectedItems;
	}

	private void init() {
		loadEventsIfNeeded();
		setupView();
	}

	private void loadEvents() {
		ensureEvents();
		events = collectEvents(host.getLanDevices());
		int count = events.size();
		// Index-aligned with events, so adapter position i pairs events.get(i) with typeIcons[i].
		Drawable[] typeIcons = new Drawable[count];
		for (int i = 0; i < count; i++) {
			typeIcons[i] = getResources().getDrawable(RuleUtils.getEventIcon(events.get(i).getTypeCode()));
		}
		adapter = new RuleItemAdapter(this, host.getContext(), events, typeIcons);
		post(() -> {
			refreshList();
		});
	}

    @Override
    public void onStatus(int pos) {
        selectEvent(pos);
    }

    @Override
    public void goBack() {
        host.postSlidePreviousPage();
    }

    /**
     * When connectLanDevices returns false, request type -1 makes the != 1 test in
     * loadEventsIfNeeded pass, so the list is built from the current LAN devices. When it returns
     * true, nothing is loaded here.
     */
    public void getData(){
		if (!host.connectLanDevices()) {
			host.setRequestType(-1);
			loadEventsIfNeeded();
		}
    }

    @Override
    public void onHidden() {}

    @Override
    public void refreshList() {
        // null means loading was skipped; the waiting indicator then stays visible.
        if(events == null)return;

        if(events.size() > 0){
            recyclerView.setAdapter(adapter);

            host.infoTitle.setText(R.string.m_smart_rule_select_event_type);
            host.infoTitleLayout.setVisibility(View.VISIBLE);
        }else{
            host.infoTitle.setText(R.string.m_smart_rule_no_support_event);
            host.infoTitleLayout.setVisibility(View.VISIBLE);
        }
        host.hideWaiting();

    }

    public void selectEvent(int requestType){
        Device device = adapter.getItem(requestType).getDevice();
        // Rules are counted by the device's name. With 16 or more the tap is refused and the rule
        // is left unchanged. For example, 15 existing rules let the tap through and 16 block it.
        // The dialog is shown only while the fragment has an activity.
        int sum = RuleManager.getInstance().countByHost(device.getName());
        if(sum >= 16){
            if(host.getActivity() != null){
                DialogFactory.createBuilder(new Bundle())
                        .setMessage(R.string.m_smart_rule_size_limited)
                        .setPositiveButtonRes(R.string.m_ok)
                        .show(null,host.getFragmentManager(),"onlyMessage");
            }

            return;
        }
		rule.setEventType(adapter.getItem(requestType).getTypeCode());
        // Condition 5 becomes 7 once an event is chosen; any other condition is kept.
        if(rule.getEventCondition() == 5){
            rule.setEventCondition(7);
        }
        // The smartbridge uid comes from the item's data. It is the key that later selects this
        // device's rule values on the temperature and humidity pages.
        rule.setSmartbridgeUid(adapter.getItem(requestType).getData());

        rule.setLabel(RuleUtils.getTypeName(host.getContext(),adapter.getItem(requestType).getTypeCode()));
		rule.setDevice(device);
        // device kind 4: temperature, 204: humidity
        if(rule.getEventType() == 4){
            host.postAddPageSlide(new TemperaturePage(host, rule));
        }else if(rule.getEventType() == 204){
            host.postAddPageSlide(new HumidityPage(host,rule));
        }else{
            host.postAddPageSlide(new ActionListPage(host, rule));
        }
    }

    public void setupView(){
        LayoutInflater.from(getContext()).inflate(R.layout.m_selvato_list_page, this, true);
        recyclerView = (RecyclerView)findViewById(R.id.sr_recycle_list);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = (RecyclerView.LayoutManager)new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

    }
    public void loadEventsIfNeeded() {
        // Request type 1 skips loading, so events stays null.
        if(host.getRequestType() != 1){
            loadEvents();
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
        // page mode 0: new rule
        if(host.getPageMode() == 0){
            ViewHelper.fadeOutAndSetString(host.titleView,
                    host.getResources().getString(R.string.m_smart_rule_step_title)+ " "+ (host.flipper.getChildCount() - 1));
        }
    }
}
