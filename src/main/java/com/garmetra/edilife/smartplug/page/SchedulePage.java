/*
 * Shows a week overview of the plug's schedule as seven day rows, each with a ScheduleBar, a gray
 * off cover and a label, driven by the per-day enabled flags in the DeviceState singleton.
 * Construction inflates the layout, wires the row and detail-icon clicks, copies the flags into
 * dayStates and looks up the bars. refreshBars must then run to redraw the covers and bars,
 * because inflation does not touch the icons. Detail-icon clicks ask ViewHelper for a day page
 * numbered 1 (Monday) to 7 (Sunday), and the top-bar buttons go back, refresh, or request schedule
 * data through the host fragment's UI controller.
 */
package com.garmetra.edilife.smartplug.page;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetra.edilife.R;
import com.garmetra.edilife.smartplug.widget.MyImageButton;
import com.garmetra.edilife.smartplug.widget.ScheduleBar;

import app.state.DeviceState;

import app.mainframe.MainFragment;

import app.device.settings.ScheduleConfig;

import feature.FeatureWrapper;

import app.cgi.ViewHelper;

public class SchedulePage extends BasePage implements View.OnClickListener,
        BasePage.PageCallbacks {
    private MainFragment pageHost;
	private Context context;
	
    /**
     * Index 0 is Monday through 6 Sunday; loadDayStates fills it, updateDayIcons reads it, and
     * both id tables there must keep the same order.
     */
    private boolean[] dayStates=new boolean[7];

    private ScheduleBar sunBar;
    private ScheduleBar monBar;
    private ScheduleBar tueBar;
    private ScheduleBar wedBar;
    private ScheduleBar thuBar;
    private ScheduleBar friBar;
    private ScheduleBar satBar;

	
    /**
     * The base view receives the application context, but the later assignment wins, so
     * inflateLayout inflates with the host fragment's context; init must run after both fields are
     * set.
     */
    public SchedulePage(MainFragment parent) {
        super(parent.getActivity().getApplicationContext());
        pageHost = parent;
        context = getContext();
        this.context = pageHost.getContext();
		init();
	}
	
	/**
	 * An enabled day hides its cover and makes its label opaque, and a disabled day shows the
	 * cover and dims the label. The arithmetic keeps the RGB bits and swaps the alpha byte:
	 * 0x77333333 & 0xffffff is 0x333333, and subtracting 0x1000000 wraps to 0xFF333333, while
	 * adding 0x77000000 gives 0x77333333.
	 */
	private void updateDayIcons() {
		int[] coverIds = {
				R.id.sp_schedule_main_form_mon_off_cover,
				R.id.sp_schedule_main_form_tue_off_cover,
				R.id.sp_schedule_main_form_wed_off_cover,
				R.id.sp_schedule_main_form_thu_off_cover,
				R.id.sp_schedule_main_form_fri_off_cover,
				R.id.sp_schedule_main_form_sat_off_cover,
				R.id.sp_schedule_main_form_sun_off_cover
		};

		int[] txtIds = {
				R.id.sp_schedule_main_form_mon_txt,
				R.id.sp_schedule_main_form_tue_txt,
				R.id.sp_schedule_main_form_wed_txt,
				R.id.sp_schedule_main_form_thu_txt,
				R.id.sp_schedule_main_form_fri_txt,
				R.id.sp_schedule_main_form_sat_txt,
				R.id.sp_schedule_main_form_sun_txt
		};

		int index = 0;
		int len = dayStates.length;
		
		while(index < len) {
			ImageView cover = (ImageView) findViewById(coverIds[index]);
			TextView label = (TextView) findViewById(txtIds[index]);
			if (dayStates[index]){
				cover.setVisibility(View.GONE);
				label.setTextColor((label.getCurrentTextColor()&0xffffff)-0x1000000);
			}else{
				cover.setVisibility(View.VISIBLE);
				label.setTextColor((label.getCurrentTextColor()&0xffffff)+0x77000000);
			}
			index++;
		}
	}
	
	
	private void init() {
		inflateLayout();
	}
	
	
    /**
     * Each day row and its detail icon get this page as listener, and views absent from the layout
     * are skipped; onClick acts only on the detail ids, so a row click falls to its default
     * branch.
     */
    private void setupDayDetailClicks() {
        int[] dayRows = {
                R.id.sp_schedule_main_form_monday,
                R.id.sp_schedule_main_form_tuesday,
                R.id.sp_schedule_main_form_wednesday,
                R.id.sp_schedule_main_form_thursday,
                R.id.sp_schedule_main_form_friday,
                R.id.sp_schedule_main_form_saturday,
                R.id.sp_schedule_main_form_sunday
        };

        int[] dayIcons = {
                R.id.sp_schedule_main_form_mon_detail,
                R.id.sp_schedule_main_form_tue_detail,
                R.id.sp_schedule_main_form_wed_detail,
                R.id.sp_schedule_main_form_thu_detail,
                R.id.sp_schedule_main_form_fri_detail,
                R.id.sp_schedule_main_form_sat_detail,
                R.id.sp_schedule_main_form_sun_detail
        };

        for (int i = 0; i < 7; i++) {
            LinearLayout row = findViewById(dayRows[i]);
            if (row != null) {
                row.setEnabled(true);
                row.setOnClickListener(this);
            }
            LinearLayout icon = findViewById(dayIcons[i]);
            if (icon != null) {
                icon.setEnabled(true);
                icon.setOnClickListener(this);
            }

        }
    }

	
	@Override
	public void onEditButtonClick() {
	}

	@Override
	public void onLeftButtonClick() {
        ViewHelper.sendBroadcastAction(getContext(), "com.garmetra.airbox.smartplug.mainframe.action.previous");
	}

	@Override
	public void onRightButtonClick() {
		// Model SP-2110W is queried with a FeatureWrapper get command and any other model with a
		// ScheduleConfig one; both run as job 50 with argument 1.
		if (DeviceState.getInstance().deviceModel.equalsIgnoreCase("SP-2110W")) {
			FeatureWrapper wrapper = new FeatureWrapper();
			String payload=pageHost.getUiController().buildGetCommand(wrapper);
			pageHost.getUiController().runJob(50,payload,1);
		}else {
	
			ScheduleConfig config=new ScheduleConfig();
			String payload=pageHost.getUiController().buildGetCommand(config);
			pageHost.getUiController().runJob(50,payload,1);
		}
	}

	@Override
	public void getData() {
        // The request is keyed by the device model currently stored in DeviceState.
        pageHost.getUiController().requestScheduleInfo(DeviceState.getInstance().deviceModel);
	}

	@Override
	public void refreshView() {
	}

	/**
	 * Flags are re-read from DeviceState before the covers are redrawn, so the covers match the
	 * latest state; each bar then reloads through the host, and bars not found at inflation are
	 * skipped.
	 */
	public void refreshBars() {
        loadDayStates();
		updateDayIcons();
		
		if(sunBar!=null){sunBar.loadSchedule(pageHost);}
		if(monBar!=null){monBar.loadSchedule(pageHost);}
		if(tueBar!=null){tueBar.loadSchedule(pageHost);}
		if(wedBar!=null){wedBar.loadSchedule(pageHost);}
		if(thuBar!=null){thuBar.loadSchedule(pageHost);}
		if(friBar!=null){friBar.loadSchedule(pageHost);}
		if(satBar!=null){satBar.loadSchedule(pageHost);}
	}

	
	/**
	 * attachToRoot true puts the views inside this page, which the click wiring and bar lookups
	 * below depend on; covers are not redrawn here.
	 */
	public void inflateLayout() {
        LayoutInflater.from(context)
                .inflate(R.layout.sp_schedule_main_page, this, true);

        setupDayDetailClicks();
		
        loadDayStates();
		
		sunBar = (ScheduleBar) findViewById(R.id.sp_schedule_main_form_sun_schedule_bar);
		monBar = (ScheduleBar) findViewById(R.id.sp_schedule_main_form_mon_schedule_bar);
		tueBar = (ScheduleBar) findViewById(R.id.sp_schedule_main_form_tue_schedule_bar);
		wedBar = (ScheduleBar) findViewById(R.id.sp_schedule_main_form_wed_schedule_bar);
		thuBar = (ScheduleBar) findViewById(R.id.sp_schedule_main_form_thu_schedule_bar);
		friBar = (ScheduleBar) findViewById(R.id.sp_schedule_main_form_fri_schedule_bar);
		satBar = (ScheduleBar) findViewById(R.id.sp_schedule_main_form_sat_schedule_bar);
	}
	
	public void loadDayStates() {
		// Same order as the switch in ScheduleSettingPage.onClick: mondayEnabled is day 1 (Monday),
		// sundayEnabled is day 7 (Sunday).
		dayStates[0] = DeviceState.getInstance().mondayEnabled;
		dayStates[1] = DeviceState.getInstance().tuesdayEnabled;
		dayStates[2] = DeviceState.getInstance().wednesdayEnabled;
		dayStates[3] = DeviceState.getInstance().thursdayEnabled;
		dayStates[4] = DeviceState.getInstance().fridayEnabled;
		dayStates[5] = DeviceState.getInstance().saturdayEnabled;
		dayStates[6] = DeviceState.getInstance().sundayEnabled;
	}

    @Override
    public void onClick(View view) {
        // Detail icons map Monday to 1 through Sunday to 7 for the next page; any other id is
        // ignored.
        switch (view.getId()) {
            case R.id.sp_schedule_main_form_mon_detail:
                ViewHelper.sendNextTarget(getContext(), 1);
                break;
            case R.id.sp_schedule_main_form_tue_detail:
                ViewHelper.sendNextTarget(getContext(), 2);
                break;
            case R.id.sp_schedule_main_form_wed_detail:
                ViewHelper.sendNextTarget(getContext(), 3);
                break;
            case R.id.sp_schedule_main_form_thu_detail:
                ViewHelper.sendNextTarget(getContext(), 4);
                break;
            case R.id.sp_schedule_main_form_fri_detail:
                ViewHelper.sendNextTarget(getContext(), 5);
                break;
            case R.id.sp_schedule_main_form_sat_detail:
                ViewHelper.sendNextTarget(getContext(), 6);
                break;
            case R.id.sp_schedule_main_form_sun_detail:
                ViewHelper.sendNextTarget(getContext(), 7);
                break;
            default:
                break;
        }
    }

    @Override
    public void setBtnStyle(int style) {
        // The refresh icon goes on the right button, and the edit button is hidden while keeping
        // its current image.
        ViewHelper.updateButtonState(pageHost.rightButton, R.drawable.m_refresh, View.VISIBLE, style);
        MyImageButton editBtn = pageHost.editButton;
        ViewHelper.updateButtonState(editBtn, editBtn.getImageResource(), View.GONE, style);
    }

    @Override
    public void setTitle() {
        ViewHelper.fadeOutAndSetResource(pageHost.titleText, R.string.sp_title_schedule);
    }
}
