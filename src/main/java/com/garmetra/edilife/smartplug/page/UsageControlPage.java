/*
 * Shows and edits daily, weekly and monthly usage limits, each with a turn-off toggle and a notify
 * spinner, and sends them to the device. loadSettings copies the limits, turn-off flags and unit
 * price from the DeviceState singleton, and the notify and push flags from the host's job chain,
 * into fields. inflateLayout and setupSpinners then draw those fields, so loading must come before
 * inflating. Clicks and dialog callbacks change only the fields until saveSettings, run by the
 * right button, validates them and writes them back to DeviceState, the job chain and a device
 * job. A mode field switches the limit texts between kWh and money, linked through kwhPrice, and a
 * price dialog opens when money mode has no positive price.
 */
package com.garmetra.edilife.smartplug.page;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garmetra.edilife.R;

import java.math.BigDecimal;

import app.state.DeviceState;
import app.cgi.ViewHelper;
import app.cgi.DialogFactory;
import app.timezone.StringSpinnerAdapter;

import app.mainframe.DialogButtonListener;
import app.mainframe.ActionListener;
import app.mainframe.MainFragment;

import app.device.settings.UnitPriceConfig;

import app.data.PowerBudgetConfig;

public class UsageControlPage extends BasePage implements View.OnClickListener, DialogButtonListener, ActionListener {
	
	/**
	 * The owning fragment: its job chain holds the notify, push and smtp settings, its UI
	 * controller builds and runs device commands, and its fragment manager hosts every dialog
	 * shown here.
	 */
	private MainFragment host;
	
	/**
	 * Filled from DeviceState.unitPrice by loadSettings and used to convert between kWh and money;
	 * a value of zero or less makes the mode switch open the price dialog.
	 */
	private BigDecimal kwhPrice;							//Price of kWh
	
	private boolean dailyTurnOff;	//true when turn off is enabled for the daily usage
	private boolean weeklyTurnOff;
	private boolean monthlyTurnOff;
	
	/**
	 * Notify flags feed the smtp side of the settings and alarm flags the push side. The spinner
	 * position encodes both: 0 neither, 1 alarm only, 2 notify only, 3 both.
	 */
	private boolean dailyNotify;
	private boolean weeklyNotify;
	private boolean monthlyNotify;
	
	private boolean dailyAlarm;
	private boolean weeklyAlarm;
	private boolean monthlyAlarm;	
	/**
	 * Stepped modulo 2 in onClick and on the price dialog's cancel; loadSettings never touches it,
	 * so it survives refreshView, and only clearPrice sets it back to 0 directly.
	 */
	private int mode; //0 for Power Mode, 1 for Money Mode
	
	private int usageIndex; //0 for daily, 1 for weekly, 2 for monthly
	
	/**
	 * Cached by inflateLayout; saveUsageValue writes into the one matching usageIndex, and
	 * onDialogShow reads it to prefill the limit dialog.
	 */
	private TextView dailyUsageText;
	private TextView weeklyUsageText;
	private TextView monthlyUsageText;
	private ImageButton powerMoneyButton;	//Switch Power -> Money
	
	/**
	 * Limits in kWh, kept at three decimals by loadSettings and saveUsageValue; saveSettings sends
	 * and stores these fields, not the displayed text.
	 */
	private BigDecimal dailyPowerUsage;
	private BigDecimal weeklyPowerUsage;
	private BigDecimal monthlyPowerUsage;
	
	/**
	 * Money equivalents of the limits: loadSettings derives them as price times kWh, and
	 * saveUsageValue keeps each pair in step from whichever unit the current mode edits.
	 */
	private BigDecimal dailyMoneyUsage;
	private BigDecimal weeklyMoneyUsage;
	private BigDecimal monthlyMoneyUsage;
	
	/**
	 * Replaced in the constructor by the host's context, which inflateLayout and the spinner
	 * labels use.
	 */
	private Context context;
	
	/**
	 * Cap for the price dialog: a larger entry resets the fields to 10000 and 0 and shows an error
	 * dialog naming the cap.
	 */
	private float maxValue = 10000f;
	
	/**
	 * The host must already be attached to an activity, because its application context is passed
	 * to the super call. The zero values set here last only until initialize calls loadSettings.
	 */
	public UsageControlPage(MainFragment host) {
		super(host.getActivity().getApplicationContext());
		context = getContext();
		this.host = host;
		this.context = host.getContext();
		
		dailyPowerUsage = BigDecimal.ZERO;
		weeklyPowerUsage = BigDecimal.ZERO;
		monthlyPowerUsage = BigDecimal.ZERO;
		
		dailyMoneyUsage = BigDecimal.ZERO;
		weeklyMoneyUsage = BigDecimal.ZERO;
		monthlyMoneyUsage = BigDecimal.ZERO;
		
		initialize();
	}
	
	/**
	 * Registers this page as click handler for the mode switch and the three turn-off buttons, and
	 * onClick tells them apart by view id. A missing turn-off button is skipped, but
	 * powerMoneyButton is assigned unconditionally, and clearPrice and onDialogButtonClick use it.
	 */
	private void bindClickListeners() {
		//Switch Power -> Money
		powerMoneyButton = findViewById(R.id.sp_usage_swith_power_money);
		powerMoneyButton.setOnClickListener(this);
		
		//Turn off buttons
		int[] ids = new int[]{
				R.id.sp_usage_daily_usage_turnoff,
				R.id.sp_usage_weekly_usage_turnoff,
				R.id.sp_usage_monthly_usage_turnoff
		};
		
		ImageButton imageButton;
		for(int id : ids) {
			imageButton = findViewById(id);
			if(imageButton != null) imageButton.setOnClickListener(this);
		}
	}
	
	/**
	 * Gives the three notify spinners the same four labels, selects each from the loaded alarm and
	 * notify pair, redraws the turn-off images, then attaches the listeners. It runs from
	 * inflateLayout and again from refreshView, building fresh adapters and listeners each time.
	 */
	private void setupSpinners() {
		// DAILY
		final Spinner dailyNotifySpinner = findViewById(R.id.sp_usage_daily_usage_notify);
		// Label order must match the listener switches and selectNotifyOption: index 0 off, 1
		// alarm only, 2 notify only, 3 both.
		String[] str = new String[]{
				context.getResources().getString(R.string.sp_off),
				context.getResources().getString(R.string.sp_title_push),
				context.getResources().getString(R.string.settings_edit_mail),
				context.getResources().getString(R.string.push_email)
		};
		StringSpinnerAdapter notify = new StringSpinnerAdapter(str);
		
		dailyNotifySpinner.setAdapter(notify);
		
		// WEEKLY
		final Spinner weeklyNotifySpinner = findViewById(R.id.sp_usage_weekly_usage_notify);
		StringSpinnerAdapter notifyWeekly = new StringSpinnerAdapter(str);
		
		weeklyNotifySpinner.setAdapter(notifyWeekly);
		
		// MONTHLY
		final Spinner monthlyNotifySpinner = findViewById(R.id.sp_usage_monthly_usage_notify);
		StringSpinnerAdapter notifyMonthly = new StringSpinnerAdapter(str);
		
		monthlyNotifySpinner.setAdapter(notifyMonthly);
		
		selectNotifyOption(dailyAlarm, dailyNotify, dailyNotifySpinner);
		selectNotifyOption(weeklyAlarm, weeklyNotify, weeklyNotifySpinner);
		selectNotifyOption(monthlyAlarm, monthlyNotify, monthlyNotifySpinner);
		
		ViewHelper.setPowerButtonImage(dailyTurnOff, findViewById(R.id.sp_usage_daily_usage_turnoff));
		ViewHelper.setPowerButtonImage(weeklyTurnOff, findViewById(R.id.sp_usage_weekly_usage_turnoff));
		ViewHelper.setPowerButtonImage(monthlyTurnOff, findViewById(R.id.sp_usage_monthly_usage_turnoff));
		
		// Decodes the picked position into the two flags, e.g. position 3 sets dailyAlarm and
		// dailyNotify both true; any other position, including 0, clears both.
		dailyNotifySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				switch (arg2) {
				case 1:
					dailyAlarm = true;
					dailyNotify = false;
					break;
				case 2:
					dailyAlarm = false;
					dailyNotify = true;
					break;
				case 3:
					dailyAlarm = true;
					dailyNotify = true;
					break;
				default:
					dailyAlarm = false;
					dailyNotify = false;
					break;
				}
				// Recomputed on every selection, so the daily warning view follows the spinner
				// immediately.
				applyWarning(dailyNotify, R.id.sp_usage_daily_warn);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		// Same mapping as the daily listener, for the weekly flags and the weekly warning view.
		weeklyNotifySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				switch (arg2) {
				case 1:
					weeklyAlarm = true;
					weeklyNotify = false;
					break;
				case 2:
					weeklyAlarm = false;
					weeklyNotify = true;
					break;
				case 3:
					weeklyAlarm = true;
					weeklyNotify = true;
					break;
				default:
					weeklyAlarm = false;
					weeklyNotify = false;
					break;
				}
				applyWarning(weeklyNotify, R.id.sp_usage_weekly_warn);
				
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		// Same mapping again, for the monthly flags and the monthly warning view.
		monthlyNotifySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				switch (arg2) {
				case 1:
					monthlyAlarm = true;
					monthlyNotify = false;
					break;
				case 2:
					monthlyAlarm = false;
					monthlyNotify = true;
					break;
				case 3:
					monthlyAlarm = true;
					monthlyNotify = true;
					break;
				default:
					monthlyAlarm = false;
					monthlyNotify = false;
					break;
				}
				applyWarning(monthlyNotify, R.id.sp_usage_monthly_warn);
				
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}
	
	/**
	 * Makes the money containers visible and hides the power containers with INVISIBLE, so layout
	 * space is kept. The same three text views show both units, so their text follows whichever of
	 * showMoneyViews or showPowerViews ran last.
	 */
	private void showMoneyViews() {
		//Containers
		findViewById(R.id.sp_usage_daily_usage_money_view).setVisibility(VISIBLE);
		findViewById(R.id.sp_usage_weekly_usage_money_view).setVisibility(VISIBLE);
		findViewById(R.id.sp_usage_monthly_usage_money_view).setVisibility(VISIBLE);
		findViewById(R.id.sp_usage_daily_usage_power_view).setVisibility(INVISIBLE);
		findViewById(R.id.sp_usage_weekly_usage_power_view).setVisibility(INVISIBLE);
		findViewById(R.id.sp_usage_monthly_usage_power_view).setVisibility(INVISIBLE);
		//TextViews
		TextView daily = findViewById(R.id.sp_usage_daily_usage);
		TextView weekly = findViewById(R.id.sp_usage_weekly_usage);
		TextView monthly = findViewById(R.id.sp_usage_monthly_usage);
		daily.setText(dailyMoneyUsage.toString());
		weekly.setText(weeklyMoneyUsage.toString());
		monthly.setText(monthlyMoneyUsage.toString());
		
	}
	
	/**
	 * Mirror of showMoneyViews: power containers visible, money containers hidden, and the kWh
	 * limits written into the shared text views.
	 */
	private void showPowerViews() {
		//Containers
		findViewById(R.id.sp_usage_daily_usage_money_view).setVisibility(INVISIBLE);
		findViewById(R.id.sp_usage_weekly_usage_money_view).setVisibility(INVISIBLE);
		findViewById(R.id.sp_usage_monthly_usage_money_view).setVisibility(INVISIBLE);
		findViewById(R.id.sp_usage_daily_usage_power_view).setVisibility(VISIBLE);
		findViewById(R.id.sp_usage_weekly_usage_power_view).setVisibility(VISIBLE);
		findViewById(R.id.sp_usage_monthly_usage_power_view).setVisibility(VISIBLE);
		//TextViews
		TextView daily = findViewById(R.id.sp_usage_daily_usage);
		TextView weekly = findViewById(R.id.sp_usage_weekly_usage);
		TextView monthly = findViewById(R.id.sp_usage_monthly_usage);
		daily.setText(dailyPowerUsage.toString());
		weekly.setText(weeklyPowerUsage.toString());
		monthly.setText(monthlyPowerUsage.toString());
		
	}
	
	/**
	 * Shows the view with the given id only when notify is on and the job chain's smtp username is
	 * null or empty; every other case hides it with GONE. For example, notify on with a non-empty
	 * username hides it, and notify off hides it whatever the username.
	 */
	private void applyWarning(boolean notify, int id) {
		if (notify) {
			String warning = host.getJobChain().getPowerSettings().storage.smtpUsername;
			
			if (warning == null) {
				findViewById(id).setVisibility(VISIBLE);
			} else {
				if (warning.length() < 1) {
					findViewById(id).setVisibility(VISIBLE);
				} else {
					findViewById(id).setVisibility(GONE);
				}
			}
		} else {
			findViewById(id).setVisibility(GONE);
		}
	}
	
	/**
	 * Inverse of the listener mapping: alarm and notify give position 3, alarm only 1, notify only
	 * 2, neither 0.
	 */
	private void selectNotifyOption(boolean ALARM, boolean NOTIFY, Spinner spinner) {
		if (ALARM) {
			if (NOTIFY) {
				spinner.setSelection(3);
			} else {
				spinner.setSelection(1);
			}
		} else {
			if (NOTIFY) {
				spinner.setSelection(2);
			} else {
				spinner.setSelection(0);
			}
		}
	}
	
	private void initialize() {
		// Loading must come first, because inflateLayout and setupSpinners draw the fields that
		// loadSettings fills.
		loadSettings();
		inflateLayout();
	}
	
	/**
	 * Resets the stored price in DeviceState.unitPrice to 0 and returns to power mode; the
	 * kwhPrice field follows on the next loadSettings. powerMoneyButton must exist, so call this
	 * only after inflation.
	 */
	public void clearPrice() {
		DeviceState.getInstance().unitPrice = new BigDecimal(0);
		this.mode = 0;
		powerMoneyButton.setImageResource(R.drawable.sp_trans_1);
	}
	
	/**
	 * Builds a PowerBudgetConfig from the page fields, returns early with a failure dialog if an
	 * active period has a zero limit, then updates DeviceState and the job chain settings and only
	 * then runs the command, so a failed check never reaches the device.
	 */
	public void saveSettings() {
		PowerBudgetConfig co = new PowerBudgetConfig();
		
		// The shared smtpNotifyEnable is only ever raised here; with no notify flag set, the
		// stored value is copied into the command unchanged.
		if (dailyNotify || monthlyNotify || weeklyNotify) {
			host.getJobChain().getPowerSettings().storage.smtpNotifyEnable = 1;
		}
		co.storage.smtpNotifyEnable = host.getJobChain().getPowerSettings().storage.smtpNotifyEnable;
		
		co.events.dayNotify = ViewHelper.booleanToInt(dailyNotify);
		co.events.weekNotify = ViewHelper.booleanToInt(weeklyNotify);
		co.events.monthNotify = ViewHelper.booleanToInt(monthlyNotify);
		
		// The zero check reads the displayed text, so in money mode it tests money amounts. Text
		// that is not a number, or a missing view, leaves the sum at 0 and counts as no limit.
		float dailysum = 0;
		float weeklysum = 0;
		float monthlysum = 0;
		
		TextView dailytext = (TextView) this.findViewById(R.id.sp_usage_daily_usage);
		TextView weeklytext = (TextView) this.findViewById(R.id.sp_usage_weekly_usage);
		TextView monthlytext = (TextView) this.findViewById(R.id.sp_usage_monthly_usage);
		
		try {
			dailysum = Float.parseFloat(dailytext.getText().toString());
		} catch (NumberFormatException e) {
		} catch (NullPointerException e) {
		}
		
		try {
			weeklysum = Float.parseFloat(weeklytext.getText().toString());
		} catch (NumberFormatException e) {
		} catch (NullPointerException e) {
		}
		
		try {
			monthlysum = Float.parseFloat(monthlytext.getText().toString());
		} catch (NumberFormatException e) {
		} catch (NullPointerException e) {
		}
		
		// A period with turn-off, notify or alarm enabled needs a non-zero limit. Returning here
		// leaves DeviceState and the job chain untouched and sends nothing.
		if (dailysum == 0f && (this.dailyTurnOff || this.dailyNotify || this.dailyAlarm)) {
			DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.failed_setup_usage_daily, host.getFragmentManager());
			return;
		}
		
		if (weeklysum == 0f && (this.weeklyTurnOff || this.weeklyNotify || this.weeklyAlarm)) {
			DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.failed_setup_usage_weekly, host.getFragmentManager());
			return;
		}
		
		if (monthlysum == 0f && (this.monthlyTurnOff || this.monthlyNotify || this.monthlyAlarm)) {
			DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.failed_setup_usage_monthly, host.getFragmentManager());
			return;
		}
		
		// The command always carries the kWh limits, whatever unit the page currently shows.
		co.events.dayUpperLimit = this.dailyPowerUsage.doubleValue();
		co.events.weekUpperLimit = this.weeklyPowerUsage.doubleValue();
		co.events.monthUpperLimit = this.monthlyPowerUsage.doubleValue();
		
		co.events.dayEnable = ViewHelper.booleanToInt(dailyTurnOff);
		co.events.weekEnable = ViewHelper.booleanToInt(weeklyTurnOff);
		co.events.monthEnable = ViewHelper.booleanToInt(monthlyTurnOff);
		
		// Like smtpNotifyEnable, pushEnable is only raised here; clearing every alarm leaves the
		// stored value as it was.
		if (this.dailyAlarm || this.monthlyAlarm || this.weeklyAlarm) {
			host.getJobChain().getPowerSettings().events.pushEnable = 1;
		}
		co.events.pushEnable = host.getJobChain().getPowerSettings().events.pushEnable;
		
		co.events.dayPush = ViewHelper.booleanToInt(dailyAlarm);
		co.events.weekPush = ViewHelper.booleanToInt(weeklyAlarm);
		co.events.monthPush = ViewHelper.booleanToInt(monthlyAlarm);
		
		// These are the same DeviceState fields loadSettings reads back: the daily, weekly and
		// monthly kWh limits and their turn-off flags.
		DeviceState.getInstance().dayBudgetLimit = new BigDecimal(this.dailyPowerUsage.doubleValue());
		DeviceState.getInstance().weekBudgetLimit = new BigDecimal(this.weeklyPowerUsage.doubleValue());
		DeviceState.getInstance().monthBudgetLimit = new BigDecimal(this.monthlyPowerUsage.doubleValue());
		DeviceState.getInstance().dayBudgetEnabled = this.dailyTurnOff;
		DeviceState.getInstance().weekBudgetEnabled = this.weeklyTurnOff;
		DeviceState.getInstance().monthBudgetEnabled = this.monthlyTurnOff;
		
		
		// Notify and push flags go into the job chain's settings object, which loadSettings reads
		// them from on the next load.
		host.getJobChain().getPowerSettings().events.dayBudgetNotify = ViewHelper.booleanToInt(dailyNotify);
		host.getJobChain().getPowerSettings().events.weekBudgetNotify = ViewHelper.booleanToInt(weeklyNotify);
		host.getJobChain().getPowerSettings().events.monthBudgetNotify = ViewHelper.booleanToInt(monthlyNotify);
		
		host.getJobChain().getPowerSettings().events.dayBudgetPush = ViewHelper.booleanToInt(dailyAlarm);
		host.getJobChain().getPowerSettings().events.weekBudgetPush = ViewHelper.booleanToInt(weeklyAlarm);
		host.getJobChain().getPowerSettings().events.monthBudgetPush = ViewHelper.booleanToInt(monthlyAlarm);
		
		// When nextToggle is -32, -16 or -8, it drops to -1 if the matching turn-off is
		// disabled, or if dayEnergy, weekEnergy or monthEnergy is below the new daily, weekly
		// or monthly limit. Any other value is left as it is.
		switch (DeviceState.getInstance().nextToggle) {
		case -32:
			// compareTo ignores scale, so energy of 5.000 against a limit of 5 counts as equal and
			// does not reset the toggle; only strictly lower energy, or a disabled turn-off, does.
			if (DeviceState.getInstance().dayEnergy.compareTo(DeviceState.getInstance().dayBudgetLimit) < 0 || !DeviceState.getInstance().dayBudgetEnabled) {
				DeviceState.getInstance().nextToggle = -1;
			}
			break;
		case -16:
			if (DeviceState.getInstance().weekEnergy.compareTo(DeviceState.getInstance().weekBudgetLimit) < 0 || !DeviceState.getInstance().weekBudgetEnabled) {
				DeviceState.getInstance().nextToggle = -1;
			}
			break;
		case -8:
			if (DeviceState.getInstance().monthEnergy.compareTo(DeviceState.getInstance().monthBudgetLimit) < 0 || !DeviceState.getInstance().monthBudgetEnabled) {
				DeviceState.getInstance().nextToggle = -1;
			}
			break;
		
		default:
			break;
		}
		
		// co holds only the fields set above; the command string is built from it and handed to
		// the UI controller as job 9.
		String data = host.getUiController().buildSetCommand(co);
		host.getUiController().runJob(9, data, 0);
	}
	
	@Override
	public void onDialogButtonClick(String tag, Dialog dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_NEGATIVE:
			if (tag.equals("priceYesNo")) {
				if (powerMoneyButton != null) {
					mode++;
					mode = mode % 2;
					if (mode == 0) {
						//POWER MODE!
						powerMoneyButton.setImageResource(R.drawable.sp_trans_1);
					} else {
						//MONEY MODE
						powerMoneyButton.setImageResource(R.drawable.sp_trans_2);
					}
				}
			}
			dialog.cancel();
			break;
		case DialogInterface.BUTTON_POSITIVE:
			// The price is rebuilt as whole, dot, decimal, e.g. 12 and 500 give 12.500. The dialog
			// closes only if setPrice accepts the text; otherwise it stays open.
			if (tag.equals("priceYesNo")) {
				String kWh;
				kWh = ((EditText) dialog.findViewById(R.id.sp_own_dialog_input_usage_price_kwh_price)).getText().toString();
				kWh = kWh + ".";
				kWh = kWh + ((EditText) dialog.findViewById(R.id.sp_own_dialog_input_usage_price_kwh_price_decimal)).getText().toString();
				String buffkWh;
				buffkWh = kWh;
				try {
					setPrice(buffkWh);
					dialog.cancel();
				} catch (IllegalArgumentException e) {
					
				}
			} else if (tag.equals("yesno")) {
				String value;
				// Applied to the period chosen by usageIndex, in the unit of the current mode.
				value = ((EditText) dialog.findViewById(R.id.sp_own_dialog_input_usagecontrol_kwh_price)).getText().toString();
				try {
					saveUsageValue(value, usageIndex);
					dialog.cancel();
				} catch (IllegalArgumentException e) {
					// Not a number: the dialog stays open.
				}
			}
			break;
		}
		
	}
	
	/**
	 * new BigDecimal throws on malformed text before DeviceState or the device is touched. The price
	 * goes to DeviceState.unitPrice, which loadSettings copies into kwhPrice.
	 */
	private void setPrice(String kWh) {
		BigDecimal doubleValue;
		doubleValue = new BigDecimal(kWh);
		DeviceState.getInstance().unitPrice = new BigDecimal(kWh);
		
		UnitPriceConfig co = new UnitPriceConfig();
		
		// The device command carries the price as a double, while DeviceState keeps the parsed
		// decimal.
		co.events.unitPrice = doubleValue.doubleValue();
		String data = host.getUiController().buildSetCommand(co);
		host.getUiController().runJob(13, data, 0);
	}
	
	/**
	 * Rounds the entry half up to three decimals, e.g. 1.2345 becomes 1.235. If that differs from
	 * the value held for the current unit, it stores it and derives the other unit with kwhPrice:
	 * kWh times price in power mode, money divided by price in money mode. The rounded value is
	 * then shown in the period's text view.
	 */
	private void saveUsageValue(String text, int index) {
		// This parse is outside the try below, so text that is not a number propagates to
		// onDialogButtonClick and the dialog stays open.
		BigDecimal buff = new BigDecimal(text);
		TextView usageText = null;
		buff = buff.setScale(3, BigDecimal.ROUND_HALF_UP);
		try {
			switch (index) {
			case 0:
				// compareTo means 2.000 and 2 count as equal, so nothing is recomputed; the mode
				// test decides which member of the pair is the input.
				if (buff.compareTo(dailyPowerUsage) != 0 && mode == 0) {
					dailyPowerUsage = buff;
					dailyMoneyUsage = ViewHelper.multiplySafely(buff, kwhPrice);
				} else if (buff.compareTo(dailyMoneyUsage) != 0 && mode == 1) {
					dailyMoneyUsage = buff;
					dailyPowerUsage = ViewHelper.divideSafely(buff, kwhPrice);
				}
				usageText = dailyUsageText;
				break;
			case 1:
				if (buff.compareTo(weeklyPowerUsage) != 0 && mode == 0) {
					weeklyPowerUsage = buff;
					weeklyMoneyUsage = ViewHelper.multiplySafely(buff, kwhPrice);
				} else if (buff.compareTo(weeklyMoneyUsage) != 0 && mode == 1) {
					weeklyMoneyUsage = buff;
					weeklyPowerUsage = ViewHelper.divideSafely(buff, kwhPrice);
				}
				usageText = weeklyUsageText;
				break;
			// Any index other than 0 or 1 edits the monthly limit.
			default:
				if (buff.compareTo(monthlyPowerUsage) != 0 && mode == 0) {
					monthlyPowerUsage = buff;
					monthlyMoneyUsage = ViewHelper.multiplySafely(buff, kwhPrice);
				} else if (buff.compareTo(monthlyMoneyUsage) != 0 && mode == 1) {
					monthlyMoneyUsage = buff;
					monthlyPowerUsage = ViewHelper.divideSafely(buff, kwhPrice);
				}
				usageText = monthlyUsageText;
				break;
			}
		} catch (NullPointerException e) {
			
		} catch (ArithmeticException e) {
			
		} catch (IllegalArgumentException e) {
			
		}
		if (usageText != null) {
			usageText.setText(buff.toString());
		}
	}
	
	@Override
	public void onEditButtonClick() {
	
	}
	
	@Override
	public void onLeftButtonClick() {
		// Broadcasts the action for the previous page; nothing is saved on the way out.
		ViewHelper.sendBroadcastAction(getContext(), "com.garmetra.airbox.smartplug.mainframe.action.previous");
	}
	
	@Override
	public void onDialogShow(String tag, Dialog dialog) {
		if (tag.equals("priceYesNo")) {
			final EditText kWh = (EditText) dialog.findViewById(R.id.sp_own_dialog_input_usage_price_kwh_price);
			final EditText kWhDec = (EditText) dialog.findViewById(R.id.sp_own_dialog_input_usage_price_kwh_price_decimal);
			((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
			
			// Splits the current price at the dot, e.g. 12.5 fills 12 and 5; a price with no dot
			// fills only the whole field.
			String oldKwhVal = "" + kwhPrice;
			String[] splitKwhVal = oldKwhVal.split("\\.");
			
			if (splitKwhVal.length > 1) {
				kWh.setText(splitKwhVal[0]);
				kWhDec.setText(splitKwhVal[1]);
			} else {
				kWh.setText("" + kwhPrice);
			}
			
			kWhDec.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Keeps at most three decimal digits by deleting the character at index 3,
					// e.g. 1234 becomes 123. An emptied field is reset to 0; since setText fires
					// this watcher again, the field never stays empty.
					if (s.length() > 0) {
						String text = kWhDec.getText().toString();
						if (s.length() > 3) {
							StringBuffer buff = new StringBuffer(text);
							buff.deleteCharAt(3);
							text = buff.toString();
							
							kWhDec.setText(text);
							kWhDec.setSelection(kWhDec.getText().length());
						}
						
						validateValue();
						
					} else {
						kWhDec.setText("0");
						kWhDec.setSelection(1);
					}
				}
				
				private void validateValue() {
					try {
						// Combines the fields as whole plus decimal divided by 1000, e.g. 2 and
						// 500 give 2.5, and 0 and 1 give 0.001, the smallest value that enables
						// OK.
						float value = Float.parseFloat(kWh.getText().toString()) + Float.parseFloat(kWhDec.getText().toString()) / 1000f;
						if (value >= 0.001) {
							((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
						} else {
							((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
						}
						
						// Resetting the fields to 10000 and 0 fires the watchers again, and that
						// recomputed value equals the cap and so passes.
						if (value > maxValue) {
							kWhDec.setText("0");
							kWh.setText("" + ((int) maxValue));
							kWhDec.setSelection(kWhDec.getText().length());
							kWh.setSelection(kWh.getText().length());
							
							DialogFactory.showStringDialog(null, R.string.dialog_setup_failed_title, host.getResources().getString(R.string.sp_value_over_max) + " : " + ((int) maxValue), host.getFragmentManager());
						}
						
					} catch (NumberFormatException e) {
						((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
					} catch (NullPointerException e) {
						((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
					}
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					
				}
			});
			
			kWh.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Same check as the decimal field, without the three-digit trim; emptying the
					// field puts 0 back.
					if (s.length() > 0) {
						validateValue();
						
					} else {
						kWh.setText("0");
						kWh.setSelection(1);
					}
				}
				
				private void validateValue() {
					try {
						float value = Float.parseFloat(kWh.getText().toString()) + Float.parseFloat(kWhDec.getText().toString()) / 1000f;
						if (value >= 0.001) {
							((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
						} else {
							((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
						}
						
						if (value > maxValue) {
							kWh.setText("");
							kWhDec.setText("0");
							kWh.setText("" + ((int) maxValue));
							kWhDec.setSelection(kWhDec.getText().length());
							kWh.setSelection(kWh.getText().length());
							
							DialogFactory.showStringDialog(null, R.string.dialog_setup_failed_title, host.getResources().getString(R.string.sp_value_over_max) + " : " + ((int) maxValue), host.getFragmentManager());
						}
						
					} catch (NumberFormatException e) {
						((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
					} catch (NullPointerException e) {
						((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
					}
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					
				}
			});
		} else if (tag.equals("yesno")) {
			
			//Set unit
			if (mode == 0) {
				((TextView) dialog.findViewById(R.id.sp_own_dialog_input_usagecontrol_unit)).setText(R.string.sp_kwh);
			} else {
				((TextView) dialog.findViewById(R.id.sp_own_dialog_input_usagecontrol_unit)).setText(R.string.money);
			}
			
			EditText editText = (EditText) dialog.findViewById(R.id.sp_own_dialog_input_usagecontrol_kwh_price);
			// Prefills with the period's current text, which is in whichever unit the views show;
			// any other index leaves the field empty.
			switch (usageIndex) {
			case 0:
				editText.setText(dailyUsageText.getText());
				break;
			case 1:
				editText.setText(weeklyUsageText.getText());
				break;
			case 2:
				editText.setText(monthlyUsageText.getText());
				break;
			}
			// Enables OK when the text grows and disables it when emptied. afterTextChanged undoes
			// a keystroke that leaves more than three decimals, or a whole part longer than 10
			// digits in power mode or 14 in money mode.
			editText.addTextChangedListener(new TextWatcher() {
				
				private boolean edited;
				private int cursor;
				private int before = 0;
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					//Text was added.
					if (s.length() > this.before) {
						this.edited = true;
						//Enable button
						((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
					} else if (s.length() == 0) {
						//Disable button
						((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
					}
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					// Records the old length and the edit start, so that afterTextChanged can
					// delete exactly the newly typed character at cursor.
					this.before = s.length();
					this.cursor = start;
					this.edited = false;
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// Only edits that made the text longer are checked; deletions pass untouched.
					if (this.edited) {
						String[] buff = s.toString().split("\\.");
						if (buff.length > 0) {
							String value = buff[0];
							String afterDecimal = "";
							if (buff.length > 1) {
								afterDecimal = buff[1];
								if (value.length() == 0) {
									value = "0";
								}
								if (afterDecimal.length() > 3) {
									
									//Remove the newly typed character
									try {
										int cursor = this.cursor;
										s.delete(cursor, cursor + 1);
									} catch (StringIndexOutOfBoundsException e) {
									}
									
								}
							}
							// Leading zeros are stripped for the length test only, keeping at
							// least one digit, e.g. 0005 counts as 5; the text itself is not
							// changed.
							if (value.length() > 1) {
								while (value.charAt(0) == '0') {
									value = value.substring(1);
									
									if (value.length() < 2) {
										break;
									}
								}
							}
							// && binds tighter than ||, so this reads as (over 10 and power mode)
							// or (over 14 and money mode).
							if (value.length() > 10 && mode == 0 || value.length() > 14 && mode == 1) {
								try {
									int cursor = this.cursor;
									s.delete(cursor, cursor + 1);
								} catch (StringIndexOutOfBoundsException e) {
								} catch (NumberFormatException e) {
								}
							}
						}
					}
				}
			});
		}
	}
	
	@Override
	public void onRightButtonClick() {
		// The save button runs the full save, including its validation dialogs.
		saveSettings();
	}
	
	@Override
	public void refreshView() {
		loadSettings();
		// Reloads from DeviceState and the job chain, so unsaved edits on the page are discarded.
		if (mode == 1) {
			showMoneyViews();
		} else {
			showPowerViews();
		}
		// Rebuilt so the spinners and turn-off images show the reloaded flags.
		setupSpinners();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sp_usage_daily_usage:
			DialogFactory.showLayoutDialog(this, R.string.sp_daily_usage, R.string.m_ok, R.string.cancel, R.layout.sp_own_dialog_input_usagecontrol, "yesno", host.getFragmentManager());
			// usageIndex tells onDialogShow and onDialogButtonClick which period the "yesno" dialog
			// edits.
			usageIndex = 0;
			break;
		case R.id.sp_usage_weekly_usage:
			DialogFactory.showLayoutDialog(this, R.string.sp_week_usage, R.string.m_ok, R.string.cancel, R.layout.sp_own_dialog_input_usagecontrol, "yesno", host.getFragmentManager());
			usageIndex = 1;
			break;
		case R.id.sp_usage_monthly_usage:
			DialogFactory.showLayoutDialog(this, R.string.sp_month_usage, R.string.m_ok, R.string.cancel, R.layout.sp_own_dialog_input_usagecontrol, "yesno", host.getFragmentManager());
			usageIndex = 2;
			break;
		case R.id.sp_usage_daily_usage_turnoff:
			// Turn-off toggles change only the field and its image; nothing is sent until
			// saveSettings.
			dailyTurnOff =! dailyTurnOff;
			ViewHelper.setPowerButtonImage(dailyTurnOff, findViewById(R.id.sp_usage_daily_usage_turnoff));
			break;
		case R.id.sp_usage_weekly_usage_turnoff:
			weeklyTurnOff =! weeklyTurnOff;
			ViewHelper.setPowerButtonImage(weeklyTurnOff, findViewById(R.id.sp_usage_weekly_usage_turnoff));
			break;
		case R.id.sp_usage_monthly_usage_turnoff:
			monthlyTurnOff =! monthlyTurnOff;
			ViewHelper.setPowerButtonImage(monthlyTurnOff, findViewById(R.id.sp_usage_monthly_usage_turnoff));
			break;
		case R.id.sp_usage_swith_power_money:
			// Cycles 0, 1, 0.
			mode++;
			mode = mode % 2;
			
			if (mode == 1) {
				//MONEY MODE
				((ImageButton) v).setImageResource(R.drawable.sp_trans_2);
				// Without a positive price, only mode and the image change here; the views are not
				// switched and the price dialog is opened instead.
				if (kwhPrice.floatValue() <= 0) {
					//Show Price Input dialog.
					DialogFactory.showLayoutDialog(this, R.string.settings_power_price, R.string.m_ok, R.string.cancel, R.layout.sp_own_dialog_input_usage_price, "priceYesNo", host.getFragmentManager());
				} else {
					showMoneyViews();
				}
			} else {
				//POWER MODE!
				((ImageButton) v).setImageResource(R.drawable.sp_trans_1);
				showPowerViews();
			}
			break;
		default:
			
			break;
		}
		
	}
	
	@Override
	public void setBtnStyle(int anim) {
		// Shows the save image on the right button and hides the edit button, keeping its current
		// image.
		ViewHelper.updateButtonState(host.rightButton, R.drawable.sp_save, View.VISIBLE, anim);
		ViewHelper.updateButtonState(host.editButton, host.editButton.getImageResource(), View.GONE, anim);
		
	}
	
	@Override
	public void setTitle() {
		ViewHelper.fadeOutAndSetResource(host.titleText, R.string.sp_settings_usage_control);
	}
	
	/**
	 * Attaches the layout to this view, then draws the loaded fields: spinners, click handlers,
	 * turn-off images and the three limit texts. The texts always start in kWh, whatever mode
	 * holds.
	 */
	public void inflateLayout() {
		LayoutInflater.from(context).inflate(R.layout.sp_usage_control_page, this, true);
		setupSpinners();
		// This must run before clearPrice or onDialogButtonClick touch powerMoneyButton.
		bindClickListeners();
		ViewHelper.setPowerButtonImage(dailyTurnOff, findViewById(R.id.sp_usage_daily_usage_turnoff));
		ViewHelper.setPowerButtonImage(weeklyTurnOff, findViewById(R.id.sp_usage_weekly_usage_turnoff));
		ViewHelper.setPowerButtonImage(monthlyTurnOff, findViewById(R.id.sp_usage_monthly_usage_turnoff));
		
		dailyUsageText = findViewById(R.id.sp_usage_daily_usage);
		weeklyUsageText = findViewById(R.id.sp_usage_weekly_usage);
		monthlyUsageText = findViewById(R.id.sp_usage_monthly_usage);
		
		dailyUsageText.setText(dailyPowerUsage.toString());
		weeklyUsageText.setText(weeklyPowerUsage.toString());
		monthlyUsageText.setText(monthlyPowerUsage.toString());
		
		// The limit texts act as buttons: onClick opens the limit dialog for the matching period.
		dailyUsageText.setOnClickListener(this);
		weeklyUsageText.setOnClickListener(this);
		monthlyUsageText.setOnClickListener(this);
	}
	
	/**
	 * kwhPrice is taken as is from DeviceState.unitPrice, and the money values are derived as
	 * price times the rounded kWh limits.
	 */
	public void loadSettings() {
		kwhPrice = DeviceState.getInstance().unitPrice;
		// Rounded to three places, the same scale saveUsageValue gives values typed into the limit
		// dialog.
		dailyPowerUsage = ViewHelper.roundToThreeDecimals(DeviceState.getInstance().dayBudgetLimit);
		weeklyPowerUsage = ViewHelper.roundToThreeDecimals(DeviceState.getInstance().weekBudgetLimit);
		monthlyPowerUsage = ViewHelper.roundToThreeDecimals(DeviceState.getInstance().monthBudgetLimit);
		
		dailyMoneyUsage = ViewHelper.multiplySafely(kwhPrice, dailyPowerUsage);
		weeklyMoneyUsage = ViewHelper.multiplySafely(kwhPrice, weeklyPowerUsage);
		monthlyMoneyUsage = ViewHelper.multiplySafely(kwhPrice, monthlyPowerUsage);
		
		dailyTurnOff = DeviceState.getInstance().dayBudgetEnabled;
		weeklyTurnOff = DeviceState.getInstance().weekBudgetEnabled;
		monthlyTurnOff = DeviceState.getInstance().monthBudgetEnabled;
		
		// Notify and alarm flags come from the job chain rather than DeviceState, which is where
		// saveSettings writes them.
		dailyNotify = ViewHelper.isOnValue(host.getJobChain().getPowerSettings().events.dayBudgetNotify);
		weeklyNotify = ViewHelper.isOnValue(host.getJobChain().getPowerSettings().events.weekBudgetNotify);
		monthlyNotify = ViewHelper.isOnValue(host.getJobChain().getPowerSettings().events.monthBudgetNotify);
		
		dailyAlarm = ViewHelper.isOnValue(host.getJobChain().getPowerSettings().events.dayBudgetPush);
		weeklyAlarm = ViewHelper.isOnValue(host.getJobChain().getPowerSettings().events.weekBudgetPush);
		monthlyAlarm = ViewHelper.isOnValue(host.getJobChain().getPowerSettings().events.monthBudgetPush);
	}
}
