/*
 * Edits the temperature trigger of a rule: a condition (1 shows the less-or-equal image, 2 shows
 * greater-or-equal), a unit (0 Celsius, 1 Fahrenheit) and a whole-number value. One constructor
 * takes a new rule object and the other takes the rule at a RuleManager list position. loadState
 * reads these fields from the rule and initViews builds a picker and a bar from them. The value
 * changes through a drag on the picker, the dialog picker or the unit toggle, and the bar always
 * animates in Celsius. onHidden writes the fields back: in page mode 0 it moves on to
 * ActionListPage, and in mode 1 it stores the rule at its position and connects to the device.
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

import app.cgi.ViewHelper;
import app.mainframe.ActionListener;
import app.mainframe.DialogButtonListener;
import app.rules.util.RuleUtils;
import device.control.LocalDeviceController;
import app.rule.model.RuleValue;

import java.lang.ref.WeakReference;

import app.device.rule.SelvaTo;
import rulestore.RuleManager;

public class TemperaturePage extends BaseListPage implements DialogButtonListener, ActionListener {
    private SelvaToFragment hostPage;
    private ImageButton conditionSwitch,modeSwitch;
    private PickerView picker;
    private CustomBar bar;
    private SelvaTo rule;
    private int condition;
    private int temperatureUnit;
    private int value;
    private int position;
    ///啟動頁面
    public TemperaturePage(SelvaToFragment hostPage,SelvaTo rule) {
        super(hostPage.getActivity().getApplicationContext());
        this.hostPage = hostPage;
        this.rule = rule;
        initState();
    }
    ///編輯頁面
    public TemperaturePage(SelvaToFragment hostPage,int position) {
        super(hostPage.getActivity().getApplicationContext());
        this.hostPage = hostPage;
        this.position=position;
        // position must be a valid index into the RuleManager list.
        rule=RuleManager.getInstance().getRules().get(position);
        initState();
    }
     ///init state
     private void initState(){
        // loadState must run first because setupPicker reads temperatureUnit and value.
        loadState();
        initViews();
    }
    ///init view
    public void initViews(){
        LayoutInflater.from(getContext()).inflate(R.layout.m_selvato_temperatrue_page,this,true);
        conditionSwitch=findViewById(R.id.sm_temp_condition_switch);
        picker=findViewById(R.id.sm_temp_picker);
        modeSwitch=findViewById(R.id.sm_temp_mode_switch);
        bar=findViewById(R.id.sm_temp_bar);
        ConditionClickListener listener=new ConditionClickListener(this);
        setupPicker();
        // The bar is set up only after layout; the listener is never removed, so the range and
        // mode are applied again on every global layout pass.
        bar.getViewTreeObserver().addOnGlobalLayoutListener(()->{
            setupBar();
        });
        conditionSwitch.setOnClickListener(listener);
        modeSwitch.setOnClickListener(listener);
    }
    private void setupPicker(){
        String[] list = new String[0];
        int start =0;
        if (temperatureUnit==0){
            // In Celsius the list has 71 entries, for 0 through 70.
            list=new String[71];
            start=0;
        }else if (temperatureUnit==1){
            // In Fahrenheit the list runs from 32 up to the converted value of 70 °C; if the
            // conversion gives 158, that is 127 entries.
            list=new String[RuleUtils.celsiusToFahrenheit(70)-32+1];
            start=32;
        }
        int end =start+list.length;
        int count =0;
        for (int i=start;i<end;i++) {
            // Celsius labels are padded to two digits, as in "05"; Fahrenheit labels under 100 are
            // padded to three, as in "045", so each label keeps a fixed width.
            if (i<10) {
                list[count]="0"+String.valueOf(i);
            }else if (i<100){
                list[count]= temperatureUnit ==0?  String.valueOf(i):"0"+String.valueOf(i);
            }else{
                list[count]= String.valueOf(i);
            }
            count++;

        }
        picker.setUnit("");
        picker.setAdapterList(list);
        // The picker index is the value in Celsius or value minus 32 in Fahrenheit, so 68 °F
        // selects index 36.
        int value = temperatureUnit==0?this.value:this.value-32;
        picker.setCurrentItem(value);
        picker.setOnTouchListener(new ValueTouchListener());
    }
     ///init bar
    private void setupBar(){
        // Sets the bar range from the arguments 70 and 0, the red paint colour and the current
        // unit mode.
        bar.setRange(70,0).setPaintColor(getContext().getResources().getColor( R.color.my_red))
            .setMode(temperatureUnit);
    }

//   edit view func
    private void updateCondition(int mode){
        if (mode==1) {
            conditionSwitch.setImageResource(R.drawable.m_le_condition);
        }else if (mode==2){
            conditionSwitch.setImageResource(R.drawable.m_ge_condition);
        }
    }
    private void changeValue(int unit){
        // Called after the unit has flipped, so the value is converted into the new unit; 20 °C
        // becomes the Fahrenheit value that celsiusToFahrenheit returns for 20.
        if (unit==0) {
            value=RuleUtils.fahrenheitToCelsius(value);
        }else if (unit==1) {
            value=RuleUtils.celsiusToFahrenheit(value);
        }
        updateBarValue();
    }
    private void updateBarValue(){

        // The bar always takes Celsius, so a Fahrenheit value is converted back before it
        // animates.
        if (temperatureUnit==1) {
            bar.animateTo(RuleUtils.fahrenheitToCelsius(value));
        }else {
            bar.animateTo(value);
        }
    }
    private void updateUnit(int unit){
        if (unit==0){
            modeSwitch.setImageResource(R.drawable.sm_button_temp_c);
        }else if (unit==1){
            modeSwitch.setImageResource(R.drawable.sm_button_temp_f);
        }
        bar.setMode(unit);
    }
    /**
     * Swaps 1 and 2; any other condition gives -1.
     */
    private static int flipCondition(int condition){
        if (condition==1) {
            return 2;
        }else if (condition==2){
            return 1;
        }
        return -1;
    }
    /**
     * Swaps 0 and 1; any other unit gives -1.
     */
    private static int flipUnit(int unit){
        if (unit==0){
            return 1;
        }else if (unit==1){
            return 0;
        }
        return -1;
    }
    ///load data
    public void loadState(){
        //temperatureUnit
        if (rule.getUnit()==0
                ||rule.getUnit()==-1){
            temperatureUnit=0;
        }else if (rule.getUnit()==1){
            temperatureUnit=1;
        }
        //condition
        if (rule.getEventCondition()==0){
            condition=1;
        }else {
            condition=rule.getEventCondition();//0:NULL 1:LE 2:GE
        }
        //value
        if (rule.getValueText().isEmpty()) {
            value=20;
        }else {
            value=Integer.valueOf(rule.getValueText());
        }

    }
    ///impl dialog
    @Override
    public void onDialogButtonClick(String tag,Dialog dialog, int which) {
        // Only the "yesno" dialog is handled; the positive button reads the dialog picker's index
        // and turns it back into a value with the same 32 offset as the main picker.
        if (tag.equals("yesno")) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    ///得到PickerView得結果
                    PickerView result= dialog.findViewById(R.id.value_picker);
                    int index=result.getCurrentItem();
                    value=temperatureUnit==0?index:index+32;
                    updateBarValue();
                    dialog.cancel();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.cancel();
                    break;
                default:
                    break;
            }
        }

    }
    ///impl dialog
    @Override
    public void onDialogShow(String tag,Dialog dialog) {
        // Fills the dialog's own picker with the same labels and starting index as setupPicker;
        // here every unit other than 0 gets the Fahrenheit list.
        if (tag.equals("yesno")) {
            String[] list = new String[0];
            int start =0;
            if (temperatureUnit==0){
                list=new String[71];
                start=0;
            }else {
                list=new String[RuleUtils.celsiusToFahrenheit(70)-32+1];
                start=32;
            }
            int end =start+list.length;
            int count =0;
            for (int i=start;i<end;i++) {
                if (i<10) {
                    list[count]="0"+String.valueOf(i);
                }else if (i<100){
                    list[count]= temperatureUnit ==0?  String.valueOf(i):"0"+String.valueOf(i);
                }else{
                    list[count]= String.valueOf(i);
                }
                count++;

            }

            PickerView picker = dialog.findViewById(R.id.value_picker);
            picker.setUnit("");
            picker.setAdapterList(list);
            int value = temperatureUnit==0?this.value:this.value-32;
            picker.setCurrentItem(value);
            picker.setOnTouchListener(new ValueTouchListener());
        }
    }
    ///左鍵
    @Override
    public void goBack() {
        hostPage.postSlidePreviousPage();
    }
    ///右鍵
    @Override
    public void onHidden() {
        // Page mode 0 means a new rule, so the flow moves on to the actions; mode 1, which
        // SelvaToEditPage sets, saves the edit and sends it.
        if (hostPage.getPageMode() == 0){
            saveAndOpenActions(0);
        }else if (hostPage.getPageMode() == 1) {
            saveAndSend(0);
        }
    }
    ///再利用
    @Override
    public void refreshList() {
        hostPage.waitingView.setVisibility(View.GONE);
        // Syncs the condition image, unit image, bar mode and bar position with the current
        // fields.
        updateCondition(condition);
        updateUnit(temperatureUnit);
        updateBarValue();
    }
    ///UI切換
    @Override
    public void setBtnStyle(int type) {
        ViewHelper.updateButtonState(hostPage.leftButton,R.drawable.m_back
                ,View.VISIBLE,type);
        if (hostPage.getPageMode() == 1){
            ViewHelper.updateButtonState(hostPage.rightButton,R.drawable.sp_save
                    ,View.VISIBLE,type);
        }else if (hostPage.getPageMode() == 0) {
            ViewHelper.updateButtonState(hostPage.rightButton,R.drawable.m_next
                    ,View.VISIBLE,type);
        }

    }
    ///固定UI切換
    @Override
    public void setTitle() {
        if(hostPage.getPageMode() == 0 ) {
            // The step number is the flipper's child count minus 1.
            ViewHelper.fadeOutAndSetString(hostPage.titleView
                    ,hostPage.getResources().getString(R.string.m_smart_rule_step_title)
                            +" "+(hostPage.flipper.getChildCount()-1));
        }else if (hostPage.getPageMode() == 1) {
            ViewHelper.fadeOutAndSetString(hostPage.titleView
                    , hostPage.getResources().getString(R.string.m_smart_rule_edit_title));
        }
    }

    ///打開 actionpage
    public void saveAndOpenActions(int type){
        // The rule gets condition, value text and unit before the device's temperature bounds are
        // applied to it.
        rule.setEventCondition(condition)
                .setValueText(String.valueOf(value))
                .setUnit(temperatureUnit);
        // Bounds come from the rule's device value for its smart bridge uid, using the temperature
        // accessor.
        RuleValue.RuleBoundsAccessor bounds=rule.getDevice().getRuleValue(rule.getSmartbridgeUid()).getTemperature();
        RuleUtils.applyRuleBounds(rule,bounds);
        hostPage.postAddPageSlide(new ActionListPage(hostPage,rule));


    }
    ///edit 後送出
    public void saveAndSend(int type){
        rule.setEventCondition(condition)
                .setValueText(String.valueOf(value))
                .setUnit(temperatureUnit);

        // The rule becomes the edit rule for its list position before the bounds are applied and
        // the device request is sent.
        RuleManager.getInstance().updateRule(rule,position);
        RuleValue.RuleBoundsAccessor bounds=rule.getDevice().getRuleValue(rule.getSmartbridgeUid()).getTemperature();
        RuleUtils.applyRuleBounds(rule,bounds);
        // Request type 3 is set before connecting, the same as SelvaToPage.onResult.
        hostPage.setRequestType(3);

        // The device is reached by name, MAC, IP and port, whatever the rule type.
        LocalDeviceController.getInstance().connectByIp(rule.getDevice().getName()
                ,rule.getDevice().getMac(),rule.getDevice().getIp(),rule.getDevice().getPort());

    }

    ///Touch Listener
    private class ValueTouchListener implements OnTouchListener{
        /**
         * startY is set only on touch down, so each move flings by the whole distance dragged
         * since then.
         */
        private float startY=0;
        private float deltaY=0;
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()){
                case MotionEvent.ACTION_DOWN:
                    if (view instanceof PickerView) {
                        startY=motionEvent.getY();
                        ((PickerView) view).stopScroll();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (view instanceof PickerView) {
                        // Scaled by 1/20, so an upward drag of 100 pixels flings by 5.
                        deltaY=(startY-motionEvent.getY())/20;
                        ((PickerView) view).fling(deltaY);

                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (view instanceof PickerView) {
                        ((PickerView) view).snapToItem();
                        // The index is read after snapping, so value matches the label that
                        // settled.
                        int index=((PickerView) view).getCurrentItem();
                        value=temperatureUnit==0?index:index+32;
                        updateBarValue();
                    }
                    break;

            }
            // Every event is consumed, so the picker's own touch handling never gets these events.
            return true;
        }
    }

    ///其他 ClickListener
    private static class ConditionClickListener implements OnClickListener{
        private final TemperaturePage page;

        public ConditionClickListener(TemperaturePage ctx) {

            WeakReference<TemperaturePage> reference=new WeakReference<TemperaturePage>(ctx);
            this.page=reference.get();
        }

        @Override
        public void onClick(View v) {
            TemperaturePage page=this.page;
            if (v==page.conditionSwitch){
                page.condition=flipCondition(page.condition);
                page.updateCondition(page.condition);
            }else if (v!=page.picker && v==page.modeSwitch){
                page.temperatureUnit=flipUnit(page.temperatureUnit);
                page.updateUnit(page.temperatureUnit);
                page.changeValue(page.temperatureUnit);
                page.setupPicker();
            }
        }
    }
}
