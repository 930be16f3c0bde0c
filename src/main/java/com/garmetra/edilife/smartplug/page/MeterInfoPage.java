/*
 * Shows a smart plug's live power and current, its energy use and cost for the day, week and
 * month, and the time of its last toggle. The constructor calls setupViews, which inflates the
 * layout, keeps the text views in fields and fills them through refreshData. refreshView calls
 * refreshData again and passes 5000 to host.scheduleUpdate for the next refresh. refreshData reads
 * totals and the unit price from DeviceState and live readings from the job chain's PowerConfig.
 */
package com.garmetra.edilife.smartplug.page;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmetra.edilife.R;
import com.garmetra.edilife.smartplug.widget.MyImageButton;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import app.mainframe.MainFragment;
import app.state.DeviceState;
import app.cgi.ViewHelper;

public class MeterInfoPage extends BasePage{
	
	private Context context;
	private MainFragment host;
	private TextView powerText;
	private TextView currentText;
	private TextView todayPowerText;
	private TextView weekPowerText;
	private TextView monthPowerText;
	private TextView todayMoneyText;
	private TextView weekMoneyText;
	private TextView monthMoneyText;
	private TextView timeTitleText;
	/**
	 * Set by refreshData; setupViews reads it only after calling refreshData.
	 */
	private String model = "";

	/**
	 * The activity context is used to inflate the layout and to load strings.
	 */
	public MeterInfoPage(MainFragment host) {
		super(host.getActivity().getApplicationContext());
		this.host = host;
		this.context = host.getActivity();
		init();
	}
	
	private void init() {
		setupViews();
	}

	@Override
	public void onEditButtonClick() {

	}

	@Override
	public void onLeftButtonClick() {
		ViewHelper.sendBroadcastAction(context, "com.garmetra.airbox.smartplug.mainframe.action.previous");
	}

	@Override
	public void onRightButtonClick() {

	}

	@Override
	public void refreshView() {

		refreshData();
		host.scheduleUpdate(5000);
		
	}

	public void setupViews() {
		
		LayoutInflater.from(context).inflate(R.layout.sp_meter_info_page, this, true);
		currentText = (TextView) findViewById(R.id.sp_info_current_ampe);
		powerText = (TextView) findViewById(R.id.sp_info_power_info);
		todayPowerText = (TextView) findViewById(R.id.sp_info_plug_today_power);
		weekPowerText = (TextView) findViewById(R.id.sp_info_plug_week_power);
		monthPowerText = (TextView) findViewById(R.id.sp_info_plug_month_power);
		todayMoneyText = (TextView) findViewById(R.id.sp_info_plug_today_money);
		weekMoneyText = (TextView) findViewById(R.id.sp_info_plug_week_money);
		monthMoneyText = (TextView) findViewById(R.id.sp_info_plug_month_money);
		timeTitleText = (TextView) findViewById(R.id.sp_info_plug_time_tittle);
		
		// Must run before the model check below, because refreshData is what sets model.
		refreshData();
		
		if(model.equalsIgnoreCase("SP-2110W")) findViewById(R.id.sp_info_current_usage_layout).setVisibility(View.GONE);
		
	}
	
	/**
	 * Live readings are read before any text is set, so every text update in a call uses the same
	 * snapshot.
	 */
	public void refreshData(){
		
		float wc=0;
		float wp=0;	
		long value = 0;	
		BigDecimal month;
		
		model = DeviceState.getInstance().deviceModel;
		
		month = DeviceState.getInstance().monthEnergy;
		BigDecimal week = DeviceState.getInstance().weekEnergy;
		BigDecimal day = DeviceState.getInstance().dayEnergy;
		BigDecimal rate =DeviceState.getInstance().unitPrice;
	
		// Live readings are read only when powerSwitch is 1. Otherwise wc and wp stay 0, so the
		// texts show 0.0 and the level icon is green.
		if(DeviceState.getInstance().powerSwitch==1){	
			wc = (float) host.getJobChain().getPowerConfig().status.currentAmpere;
			wp = (float) host.getJobChain().getPowerConfig().status.currentWatt;
			timeTitleText.setText(R.string.sp_meter_info_time);
			
		}
		// If lastToggleTime is null, value stays 0 and the "on since" fields are not updated.
		if(host.getJobChain().getPowerConfig().status.lastToggleTime!=null){
		value=ViewHelper.parseDateToMillis(host.getJobChain().getPowerConfig().status.lastToggleTime);
		}
	
	
		// Each cost is energy times the unit price, computed through multiplySafely.
		BigDecimal monthMoney = ViewHelper.multiplySafely(month, rate);
		BigDecimal weekMoney = ViewHelper.multiplySafely(week, rate);
		BigDecimal dayMoney = ViewHelper.multiplySafely(day, rate);

		// A negative total leaves its text unchanged. For example, 1.23456 rounds half-up to 1.235
		// and is shown as "1.235 " followed by the kWh string.
		if(month.compareTo(BigDecimal.ZERO)>=0){

		monthPowerText.setText(month.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue()+" "+context.getString(R.string.sp_kwh));
	
		}
		if(week.compareTo(BigDecimal.ZERO)>=0){

		weekPowerText.setText(week.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue()+" "+context.getString(R.string.sp_kwh));
		
		}	
		if(day.compareTo(BigDecimal.ZERO)>=0){

		todayPowerText.setText(day.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue()+" "+context.getString(R.string.sp_kwh));
	
		}	
		if(monthMoney.compareTo(BigDecimal.ZERO)>=0){
	
		monthMoneyText.setText(context.getString(R.string.money)+monthMoney.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue());
	
		}
		if(weekMoney.compareTo(BigDecimal.ZERO)>=0){
	
		weekMoneyText.setText(context.getString(R.string.money)+weekMoney.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue());
	
		}
		if(dayMoney.compareTo(BigDecimal.ZERO)>=0){
	
		todayMoneyText.setText(context.getString(R.string.money)+dayMoney.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue());
	
		}
		// Rounds to one decimal place: 123.46 W becomes Math.round(1234.6) = 1235, which is
		// divided by 10.0 and shown as 123.5.
		if(wp>=0) {
		String tmp = String.valueOf(Math.round(wp*10)/10.0f);
		powerText.setText(tmp);}
		if(wc>=0) {
		String tmp = String.valueOf(Math.round(wc*10)/10.0f);
		currentText.setText(tmp);}
		
		ImageView img = (ImageView) findViewById(R.id.sp_info_power_level);
	
		// level icon follows the current reading
		if(wc<=6) img.setImageResource(R.drawable.sp_plug_green);
		else if(wc<=12) img.setImageResource(R.drawable.sp_plug_yellow);
		else img.setImageResource(R.drawable.sp_plug_orange);
		
		// A zero unit price hides all three cost texts. The shown code never makes them visible
		// again.
		if(rate.compareTo(BigDecimal.ZERO)==0) {
			monthMoneyText.setVisibility(View.INVISIBLE);
			weekMoneyText.setVisibility(View.INVISIBLE);
			todayMoneyText.setVisibility(View.INVISIBLE);
		}
		
		if(value>0){
	
		TextView fy = (TextView) findViewById(R.id.sp_info_on_from_year);
		TextView fm = (TextView) findViewById(R.id.sp_info_on_from_month);
		TextView fd = (TextView) findViewById(R.id.sp_info_on_from_days);
		TextView ft = (TextView) findViewById(R.id.sp_info_on_from_time);
		fy.setText(new SimpleDateFormat("yyyy").format(new Date(value)));
 	    Calendar mCalendar= Calendar.getInstance();  
 	    mCalendar.setTimeInMillis(value);  
 	    // Calendar.MONTH starts at 0, so 0 (and any value not listed) falls through to "JAN"; for
 	    // example 4 gives "MAY".
 	    int month1 = mCalendar.get(Calendar.MONTH);  
 	    fm.setText(month1==1?"FEB":month1==2?"MAR":month1==3?"APR":
 	    		  month1==4?"MAY":month1==5?"JUN":month1==6?"JUL":month1==7?"AUG":
 	    		  month1==8?"SEP":month1==9?"OCT":month1==10?"NOV":month1==11?"DEC":"JAN");
 	    fd.setText(new SimpleDateFormat("dd").format(new Date(value)));
 	    ft.setText(new SimpleDateFormat("HH:mm").format(new Date(value)));
		}
		
	}

	/**
	 * Both buttons keep their current image, and each gets the state value 8 with the given style.
	 */
	@Override
	public void setBtnStyle(int style) {
		MyImageButton cancelBtn = host.rightButton;
		ViewHelper.updateButtonState(cancelBtn, cancelBtn.getImageResource(), 8,style);
		MyImageButton backBtn = host.editButton;
		ViewHelper.updateButtonState(backBtn, backBtn.getImageResource(), 8,style);
	}

	@Override
	public void setTitle() {
		ViewHelper.fadeOutAndSetResource(host.titleText,
				R.string.sp_title_heater);
	}

}
