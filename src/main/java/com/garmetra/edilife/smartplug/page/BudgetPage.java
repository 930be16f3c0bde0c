/*
 * Budget settings page that shows the stored unit price, links to the usage-control and
 * over-budget pages, and edits the price in a dialog with separate integer and decimal fields.
 * loadSettings copies the model string and the price from the DeviceState singleton, and
 * initLayout uses the model to choose which controls appear. Tapping the price button opens a
 * dialog tagged "priceYesNo". onDialogShow fills that dialog and adds watchers that enable OK only
 * for values from 0.001 up to 10000. On OK, onDialogButtonClick joins the two fields with "." and
 * setPrice stores the result in DeviceState and sends a set command. previousPrice keeps the value
 * from before the last edit so revertPrice can put it back in DeviceState.
 */
package com.garmetra.edilife.smartplug.page;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import app.cgi.DialogFactory;
import app.cgi.ViewHelper;
import app.device.settings.UnitPriceConfig;
import app.mainframe.ActionListener;
import app.mainframe.DialogButtonListener;
import app.mainframe.MainFragment;
import app.state.DeviceState;

import com.garmetra.edilife.R;

import java.math.BigDecimal;

/**
 * Budget settings page; the layout depends on the model string read from DeviceState.deviceModel.
 */
public class BudgetPage extends BasePage implements View.OnClickListener, 
																										DialogButtonListener,
																										ActionListener,
																										BasePage.PageCallbacks{
	/**
	 * Price shown on the button, set by loadSettings with three decimals and replaced by setPrice.
	 */
	private BigDecimal price;
	/**
	 * Value of price just before the last setPrice call; null until setPrice first runs.
	 */
	private BigDecimal previousPrice;
	/**
	 * Empty until loadSettings runs, which matches neither model string checked in initLayout.
	 */
	private String power_model = "";
	private MainFragment host;
	
	public BudgetPage(MainFragment host){
		super(host.getActivity().getApplicationContext());
		this.host = host;
		initPage();
	}
	
	private void initPage(){
		loadSettings();
		initLayout();
	}
	
	/**
	 * Rows missing from the inflated layout are skipped by the null check instead of failing.
	 */
	private void bindControls() {
		int[] btnTable = new int[] { R.id.sp_budget_usage_control, R.id.sp_budget_over_control};
		View basic;
		for (int i = 0; i < btnTable.length; i++) {
			basic =  (LinearLayout) findViewById(btnTable[i]);
			if (basic != null) {
				basic.setOnClickListener(this);
				basic.setFocusableInTouchMode(true);
			}
		}
	}
	
	
	private void setPrice(String inputPrice){
		// Saved before parsing, so previousPrice changes even when the new text fails to parse.
		previousPrice = price;
		// Malformed text throws NumberFormatException here, which the caller catches as an
		// IllegalArgumentException; for example "12" and "500" give "12.500", which is sent as
		// 12.5.
		price = new BigDecimal(inputPrice);
		// DeviceState gets its own BigDecimal rather than sharing the price field.
		DeviceState.getInstance().unitPrice = new BigDecimal(inputPrice);
		UnitPriceConfig unitPriceConfig = new UnitPriceConfig();
		unitPriceConfig.events.unitPrice = price.doubleValue();
		String result = host.getUiController().buildSetCommand(unitPriceConfig);
		// Sent as job 13 with final argument 0, unlike the job calls in the advanced page, which
		// use 1 or 2.
		host.getUiController().runJob(13, result, 0);
	}

	@Override
	public void onDialogButtonClick(String tag, Dialog dialog, int button) {
		switch(button){
		case Dialog.BUTTON_NEGATIVE:
			dialog.cancel();
			break;
		case Dialog.BUTTON_POSITIVE:
			if(tag.equals("priceYesNo")){
				String priceText = ((EditText)dialog.findViewById(R.id.sp_own_dialog_input_usage_price_kwh_price)).getText().toString() + "." +
				    				 	((EditText)dialog.findViewById(R.id.sp_own_dialog_input_usage_price_kwh_price_decimal)).getText().toString();
				if(priceText != null){
						// On a parse failure the dialog stays open, and the exception is dropped.
						try{
							setPrice(priceText);
							dialog.cancel();
						}catch(IllegalArgumentException e){
							
						}
				}
			}
			break;
		}		
	}

	@Override
	public void onRightButtonClick() {
	}

	@Override
	public void onLeftButtonClick() {
		ViewHelper.sendBroadcastAction(getContext(), "com.garmetra.airbox.smartplug.mainframe.action.previous");
	}

	@Override
	public void onDialogShow(String tag, final Dialog dialog) {
		if(tag.equals("priceYesNo")){
			final EditText integerEditText = ((EditText)dialog.findViewById(R.id.sp_own_dialog_input_usage_price_kwh_price));
			final EditText decimalEditText= ((EditText)dialog.findViewById(R.id.sp_own_dialog_input_usage_price_kwh_price_decimal));
			((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

			// Splits the string form of price at the dot, so 1.250 fills "1" and "250"; a value
			// without a dot fills only the integer field.
			String[] priceStringTokenArray = (price + "").split("\\.");
			if(priceStringTokenArray.length > 1){
				integerEditText.setText(priceStringTokenArray[0]);
				decimalEditText.setText(priceStringTokenArray[1]);
			}else{
				integerEditText.setText(price + "");
			}

			decimalEditText.addTextChangedListener(new TextWatcher(){
				@Override
				public void afterTextChanged(Editable s) {                                                    
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {                         
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int length,
						int before) {
					if(s.length() > 0){
						String inputText = decimalEditText.getText().toString();
						// Keep at most three decimal digits
						if(s.length() > 3){
							StringBuffer stringBuffer = new StringBuffer(inputText);
							stringBuffer.deleteCharAt(3); 
							inputText = stringBuffer.toString();  
							decimalEditText.setText(inputText);
							decimalEditText.setSelection(decimalEditText.getText().length());
						}
						validateInput();
					}else{
						// An emptied field is refilled with "0", which fires the watcher again
						// with length 1.
						decimalEditText.setText("0");
						decimalEditText.setSelection(1);
					}
				}                        
				
				private void validateInput(){
					try{
						// Decimal digits count as thousandths, so integer "2" and decimal "500"
						// give 2.5.
						float price = Float.parseFloat(integerEditText.getText().toString())
								+ Float.parseFloat(decimalEditText.getText().toString()) / 1000.0F;
						if(price >= 0.001){
							((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
						}else{
							((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
						}
						// Values above 10000 are clamped to 10000.0 and a max-value message is
						// shown; the setText calls fire both watchers again.
						if(price > 10000){
							decimalEditText.setText("0");
							integerEditText.setText("10000");
							decimalEditText.setSelection(decimalEditText.getText().length());
							integerEditText.setSelection(integerEditText.getText().length());
							DialogFactory.showStringDialog(null, R.string.dialog_setup_failed_title, host.getResources().getString(R.string.sp_value_over_max) + " : 10000", host.getFragmentManager());
						}
					}catch(NumberFormatException e){	
						((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					}catch(NullPointerException e){	
						((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					}
				}
			});

			integerEditText.addTextChangedListener(new TextWatcher(){
				@Override
				public void afterTextChanged(Editable s) {                                                    
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {                         
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int length,
						int before) {
					if(s.length() > 0){
						validateInput();
					}else{
						integerEditText.setText("0");
						integerEditText.setSelection(1);
					}
				}                        
				
				// Same check as the decimal watcher, repeated here so that editing either field
				// updates the OK button.
				private void validateInput(){
					try{
						float price = Float.parseFloat(integerEditText.getText().toString())
								+ Float.parseFloat(decimalEditText.getText().toString()) / 1000.0F;
						if(price >= 0.001){
							((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
						}else{
							((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
						}
						if(price > 10000){
							// Clearing the field first fires the empty branch, which writes "0"
							// before "10000" replaces it.
							integerEditText.setText("");
							decimalEditText.setText("0");
							integerEditText.setText("10000");
							decimalEditText.setSelection(decimalEditText.getText().length());
							integerEditText.setSelection(integerEditText.getText().length());
							DialogFactory.showStringDialog(null, R.string.dialog_setup_failed_title, host.getResources().getString(R.string.sp_value_over_max) + " : 10000", host.getFragmentManager());
						}
					}catch(NumberFormatException e){	
						((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					}catch(NullPointerException e){	
						((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					}
				}
			});
		}
	}

	@Override
	public void onEditButtonClick() {
	}
	
	@Override
	public void getData() {
		host.getUiController().requestBudgetInfo();
	}

	@Override
	public void refreshView() {
		// Reloads from DeviceState before writing the price text, so the button shows the stored
		// value.
		loadSettings();
		((Button)findViewById(R.id.sp_budget_price_setting_btn)).setText(price + "");
	}

	public void initLayout(){
		getContext();
		LayoutInflater.from(host.getContext()).inflate(R.layout.sp_budget_page, this, true);
		this.bindControls();
		// With the first model string the price button shows the price and opens the edit dialog,
		// and with the second the price and usage-control rows are hidden. Any other model keeps
		// the layout as inflated, with no click listener on the price button.
		if(power_model.equalsIgnoreCase("SP-2101W")){
			Button priceSettingButton = (Button)findViewById(R.id.sp_budget_price_setting_btn);
			priceSettingButton.setText(price + "");
			priceSettingButton.setOnClickListener(this);
		}else if(power_model.equalsIgnoreCase("SP-2110W")){
			findViewById(R.id.sp_budget_power_price).setVisibility(View.GONE);
			findViewById(R.id.sp_budget_usage_control).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.sp_budget_usage_control:
				ViewHelper.sendNextTarget(getContext(), 17);
				break;
			case R.id.sp_budget_over_control:
				ViewHelper.sendNextTarget(getContext(), 7);
				break;
			case R.id.sp_budget_price_setting_btn:
				// The "priceYesNo" tag must match the checks in onDialogShow and
				// onDialogButtonClick.
				DialogFactory.showLayoutDialog(this, R.string.settings_power_price, R.string.m_ok, R.string.cancel, R.layout.sp_own_dialog_input_usage_price, "priceYesNo", host.getFragmentManager());
				break;
		}
	}

	public void loadSettings(){
		power_model = DeviceState.getInstance().deviceModel;
		// The price lives in DeviceState.unitPrice, the same field setPrice writes.
		price = ViewHelper.roundToThreeDecimals(DeviceState.getInstance().unitPrice);
	}
	
	public void revertPrice(){
		// Restores DeviceState only; the price field and the device keep the new value, and no
		// command is sent.
		DeviceState.getInstance().unitPrice = previousPrice;
	}

	@Override
	public void setBtnStyle(int focus) {
		// Shows the back button and hides the right and edit buttons, which keep their current
		// images.
		ViewHelper.updateButtonState(host.leftButton, R.drawable.m_back, View.VISIBLE, focus);
		ViewHelper.updateButtonState(host.rightButton, host.rightButton.getImageResource(), View.GONE, focus);
		ViewHelper.updateButtonState(host.editButton, host.editButton.getImageResource(), View.GONE, focus);
	}

	@Override
	public void setTitle() {
		ViewHelper.fadeOutAndSetResource(host.titleText, R.string.sp_title_budget);
	}
}
