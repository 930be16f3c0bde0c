/*
 * Runs the rule list in edit mode: construction sets the host's page mode to 1, then builds a list
 * over the RuleManager rules whose rows can be long-pressed and dragged up or down. A row tap
 * opens ActionListPage for that position, while onDeselected opens a temperature or humidity
 * editor chosen by a trigger type code. Device requests set request type 4 on the host before
 * calling LocalDeviceController. onHidden puts the host back in mode 0 and returns to the previous
 * page.
 */
package com.garmetra.edilife.main.page.selvato.page;

import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garmetra.edilife.R;
import com.garmetra.edilife.main.page.SelvaToFragment;

import app.cgi.ViewHelper;
import device.control.ListPageCallback;
import device.control.LocalDeviceController;
import device.control.PairListener;
import device.control.ProgressListener;
import selvato.RuleEditAdapter;

import rulestore.RuleManager;

public class SelvaToEditPage extends BaseListPage implements PairListener,ListPageCallback {
    private RecyclerView.LayoutManager layoutManager;
    public SelvaToFragment hostPage;
    private RecyclerView recyclerView;
    private RuleEditAdapter adapter;
    private ItemTouchHelper itemTouchHelper;
    private ItemTouchHelper.Callback itemTouchCallback;
    public SelvaToEditPage(SelvaToFragment hostPage) {
        super(hostPage.getActivity().getApplicationContext());
        this.hostPage =hostPage;
        initPage();
    }
    private void initPage(){
        // Mode 1 must be set before any child page opens, because TemperaturePage reads it to save
        // and send the edited rule instead of going on to the action pages.
        lockState();
        setupViews();
    }
    public void lockState(){
        hostPage.setPageMode(1);
    }

    @Override
    public void setTitle() {

    }

    @Override
    public void goBack() {

    }

    @Override
    public void onHidden() {
        // Back in mode 0, child pages opened later treat their rule as a new one, so
        // TemperaturePage goes to the action list rather than saving.
        hostPage.setPageMode(0);
        hostPage.postFadePreviousPage();
        hostPage.refreshFirstPage();
    }

    public void deleteSelectedRule(){
        adapter.removeSelectedItem();
    }

    @Override
    public void refreshList() {

        // Rebinds the adapter to the current RuleManager list and then hides the host's waiting
        // view.
        adapter.updateRules(RuleManager.getInstance().getRules());
        hostPage.waitingView.setVisibility(View.GONE);

    }

    /**
     * 固定UI切換
     * @param type
     */
    @Override
    public void setBtnStyle(int type) {
        // The left and edit buttons keep their current image but are hidden, and the right button
        // shows the save icon.
        ViewHelper.updateButtonState(hostPage.leftButton, hostPage.leftButton.getImageResource(),
                View.GONE, type);
        ViewHelper.updateButtonState(hostPage.editButton, hostPage.editButton.getImageResource(),
                View.GONE, type);
        ViewHelper.updateButtonState(hostPage.rightButton, R.drawable.sp_save,
                View.VISIBLE, type);
    }




    public void setupViews(){
        LayoutInflater.from(getContext()).inflate(R.layout.m_selvato_list_page,this,true);
        recyclerView=findViewById(R.id.sr_recycle_list);
        recyclerView.setHasFixedSize(true);
        layoutManager=new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter gets this page as its callback, and this page implements PairListener and
        // ListPageCallback.
        adapter=new RuleEditAdapter(this,hostPage.getContext(), RuleManager.getInstance().getRules());
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The drag callback forwards moves to the adapter as a ProgressListener.
        itemTouchCallback=new ItemMoveCallback(adapter);
        itemTouchHelper=new ItemTouchHelper(itemTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);


    }
    /**
     * 監聽recycle 拖曳與移動事件
     * */
    private class ItemMoveCallback extends ItemTouchHelper.Callback {
        private ProgressListener mAdapter;

        public ItemMoveCallback (Object object) {
            if ( object instanceof ProgressListener)
                mAdapter = (ProgressListener)object;
        }

        @Override
        public boolean isLongPressDragEnabled() {

            return true;
        }
        @Override
        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Only up and down drag directions are given and the swipe flags are 0, so no swipe
            // happens even though swiping is enabled, and onSwiped stays empty.
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN
                    , 0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder target
                , RecyclerView.ViewHolder viewHolder) {
            // ItemTouchHelper passes the dragged holder second and the drop target third, so
            // onProgress gets the from position and then the to position.
            mAdapter.onProgress(target.getAdapterPosition(), viewHolder.getAdapterPosition());
            return true;
        }
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {}
        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            if (actionState == ItemTouchHelper.ACTION_STATE_IDLE){
                // Once the drag ends and the state returns to idle, every row is rebound so each
                // one shows its new position.
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onSelected(int mode, int position) {
        // The mode argument is ignored; the host gets request type 1 before the device list
        // request is sent.
        hostPage.setRequestType(1);
        LocalDeviceController.getInstance().requestDeviceList();
        hostPage.postAddPageSlide(new ActionListPage(hostPage,position));
    }
    /**
     * 依觸發類型進入溫度或濕度編輯頁面
     * @param type
     * @param position
     */
    @Override
    public void onDeselected(int type, int position) {
        // Type 4 opens the temperature editor and type 204 opens the humidity editor; any other
        // type does nothing.
        if (type ==4){
            hostPage.postAddPageSlide(new TemperaturePage(hostPage,position));
        }else if (type ==204){
            hostPage.postAddPageSlide(new HumidityPage(hostPage,position));
        }
    }

    public void requestDevice(String deviceName,String deviceModel,String deviceMac,int status){
        // Both connect paths set request type 4 first; requestDevice connects by IP, and
        // requestBridgeDevice connects through a bridge MAC with slave ids.
        hostPage.setRequestType(4);
        LocalDeviceController.getInstance().connectByIp(deviceName
                ,deviceModel,deviceMac,status);
    }

    public void requestBridgeDevice(String deviceName,String deviceModel,String bridgeMac,String slaveIds){
        hostPage.setRequestType(4);
        LocalDeviceController.getInstance().connect(deviceName
                ,deviceModel,bridgeMac,slaveIds);
    }
}
