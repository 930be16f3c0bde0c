/*
 * Shows the saved rules as a list and starts the flows for reloading, opening and creating rules.
 * getData empties RuleManager and connects to LAN devices; when none are found, it queues a list
 * refresh and tries other devices. refreshList creates the RuleListAdapter on its first call and
 * only updates it after that. onResult connects to a chosen rule's device under request type 3,
 * and onHidden (the right-hand add button) opens an EventListPage with a new empty rule.
 */
package com.garmetra.edilife.main.page.selvato.page;

import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garmetra.edilife.R;
import com.garmetra.edilife.main.page.SelvaToFragment;

import app.cgi.ViewHelper;
import device.control.LocalDeviceController;
import device.control.ResultListener;
import selvato.RuleListAdapter;

import app.device.rule.SelvaTo;
import rulestore.RuleManager;

public class SelvaToPage extends BaseListPage implements ResultListener {
    private SelvaToFragment hostPage;
    private RecyclerView recyclerView;
    private RuleListAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    public SelvaToPage(SelvaToFragment hostPage) {
        super(hostPage.getActivity().getApplicationContext());
        this.hostPage =hostPage;
        initLayout();


    }
    private void initLayout(){
        onPrepare();
        initRecycler();
    }
    private void postRefresh(){
        refreshList();
    }

    public void getData(){
        // Rules are cleared first so that only results from the connects below fill the list.
        RuleManager.getInstance().clearRules();
        boolean findLan = hostPage.connectLanDevices();
        if (!findLan) {
            // Posting puts the refresh on the view's message queue, so the emptied list is shown
            // after this call returns and connectOtherDevices has started.
            this.post(() -> postRefresh());
            hostPage.connectOtherDevices();
        }
    }
    public void initRecycler(){
        // No adapter is set here; refreshList creates it on its first call.
        LayoutInflater.from(getContext()).inflate(R.layout.m_selvato_list_page,this,true);
        recyclerView=findViewById(R.id.sr_recycle_list);
        recyclerView.setHasFixedSize(true);
        layoutManager=new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

    }


    /**
     * Empty hook, called before the recycler view is built.
     */
    public void onPrepare(){
    }
    @Override
    public void onResult(SelvaTo rule) {
        hostPage.setRequestType(3);
        // Type 0 connects by IP with name, MAC, IP and port; any other type connects with name,
        // MAC, username and password.
        if (rule.getType() == 0){
            LocalDeviceController.getInstance().connectByIp(rule.getDevice().getName()
                    ,rule.getDevice().getMac(),rule.getDevice().getIp(),rule.getDevice().getPort());
        } else {
            LocalDeviceController.getInstance().connect(rule.getDevice().getName()
                    ,rule.getDevice().getMac(),rule.getDevice().getUsername(),rule.getDevice().getPassword());
        }
    }

    @Override
    public void goBack() {
        // The leave action is sent through LocalBroadcastManager, so only receivers in this app
        // process get it.
        Intent intent = new Intent();
        intent.setAction("com.garmetra.edilife.mainactivity.callback.action.leave.rule");

        // Intent.removeFlags exists only from API 26, which is why the call is behind this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // Or clear other unwanted flags.
            intent.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION); // Or clear other unwanted flags.
        }

        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

    }

    /**
     * UI 切換
     */
    @Override
    public void setBtnStyle(int type) {
        ViewHelper.updateButtonState(hostPage.leftButton, R.drawable.m_back,
                View.VISIBLE, type);
        ViewHelper.updateButtonState(hostPage.editButton, R.drawable.m_top_edit,
                View.VISIBLE, type);
        ViewHelper.updateButtonState(hostPage.rightButton, R.drawable.m_top_add,
                View.VISIBLE, type);
    }

    /**
     * 固定UI切換
     */
    @Override
    public void setTitle() {
        ViewHelper.fadeOutAndSetString(hostPage.titleView,hostPage.getResources().getString(R.string.smart_rule));
    }

    @Override
    public void onHidden() {
        // Does nothing while the waiting view is visible, so no new rule can be started during a
        // load.
        if (hostPage.getWaitingVisibility()==View.VISIBLE){return;}
        hostPage.setRequestType(1);
        LocalDeviceController.getInstance().requestDeviceList();
        hostPage.postAddPageSlide(new EventListPage(hostPage,new SelvaTo()));

    }

    /**
     * The first call creates and sets the adapter; later calls only pass the current rule list to
     * it.
     */
    @Override
    public void refreshList() {
        if (adapter==null) {
            adapter=new RuleListAdapter(this,hostPage.getContext(), RuleManager.getInstance().getRules());
            recyclerView.setAdapter(adapter);
        }else {
            adapter.updateRules(RuleManager.getInstance().getRules());
        }

        hostPage.waitingView.setVisibility(View.GONE);
        hostPage.hideWaiting();

    }

}
