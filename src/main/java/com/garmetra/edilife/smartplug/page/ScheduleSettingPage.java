/*
 * Edits one day's schedule: it copies that day's entries and enabled flag from ScheduleUtils and
 * DeviceState, sorts the entries by clock time, and shows them in an animated list with an on/off
 * switch, an add button and a slide-down menu. A static listMode, shared by all instances, picks
 * the behaviour: 1 is edit (save icon, no add button), 0 normal, 2 is set before opening the add
 * page and 3 before a refresh request. Switch toggles go to the device through the host's UI
 * controller, and the set*Failed methods roll back the switch, a delete or an item toggle using
 * what the adapter's listener recorded.
 */
package com.garmetra.edilife.smartplug.page;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmetra.edilife.R;
import com.garmetra.edilife.smartplug.widget.MyImageButton;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import app.timezone.ScheduleListAdapter;

import decorator.DecoratedAdapter;

import app.state.DeviceState;
import app.state.Schedule;

import app.mainframe.MainFragment;

import app.cgi.DialogFactory;
import app.cgi.ScheduleUtils;
import app.cgi.ViewHelper;

public class ScheduleSettingPage extends BasePage implements View.OnClickListener{
    private MainFragment pageHost;

    private static int pendingMode;

	/**
	 * True while the slide-down menu counts as open; onLayout and the close animation reset it.
	 */
	private boolean menuOpen;
	private static int listMode;
	
	private DynamicListView listView;
	private View menuView;
	@SuppressWarnings("unused")
	private float touchX, touchY;

    private ArrayList<Schedule> schedules = new ArrayList<Schedule>();

    private ScheduleListAdapter scheduleAdapter;
	
	private WindowManager windowManager;

    /**
     * This day's enabled flag, reloaded from DeviceState by loadSchedules and flipped by the
     * switch; previousSwitch keeps the value from before the last flip for rollback.
     */
    private boolean switchOn = false;

    private boolean previousSwitch;
	/**
	 * Set by the adapter listener on a delete or toggle and read by the failure methods; null
	 * until such a callback has fired.
	 */
	private Schedule selectedItem;
    private boolean pendingState;

	/**
	 * loadSchedules, the switch handler and the ScheduleUtils calls treat 1 as Monday through 7 as
	 * Sunday, while bindScheduleTable's title switch reads 0 as Sunday through 6 as Saturday.
	 */
	public int dayIndex;



	public ScheduleSettingPage(MainFragment parent, int geometry) {
        super(parent.getActivity().getApplicationContext());
        pageHost = parent;
        dayIndex = geometry;
		initialize();
	}
	

    /**
     * Each press stores its coordinates. In mode 1, a press while a row is swiped open closes that
     * row and is consumed so the list does not also act on it; every other event returns false and
     * reaches the list.
     */
    private boolean handleListTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchX = event.getX();
            touchY = event.getY();
            if (listMode == 1) {
                if (scheduleAdapter != null && scheduleAdapter.findOpenItemPosition() >= 0) {
                    scheduleAdapter.closeOpenItems();
                    return true;
                }
            }
        }
        return false;
    }


	private void hideOverlays() {
        findViewById(R.id.sp_schedule_setting_my_blur_view).setVisibility(View.GONE);
        findViewById(R.id.sp_schedule_setting_my_gray_view).setVisibility(View.GONE);
	}
	


	private void resetAdapter() {
		if (scheduleAdapter != null) {
			scheduleAdapter.resetItemHolders();
		}
	}
	


	/**
	 * The mode is set first because setBtnStyle and refreshList read it: the save button set
	 * appears and the add button is hidden.
	 */
	private void enterEditMode() {
		setListMode(1);
        setBtnStyle(2);
        reloadSchedules(false);
	}
	
	@Override
	public void onEditButtonClick() {
		enterEditMode();
	}



	@Override
	public void onLeftButtonClick() {
        ViewHelper.sendBroadcastAction(getContext(), "com.garmetra.airbox.smartplug.mainframe.action.previous");
	}

    @Override
    public void onRightButtonClick() {
        // In mode 1, where the right button shows the save icon, pressing it returns to mode 0,
        // redraws the list without animation and restores the back, edit and refresh buttons; in
        // other modes it requests a refresh.
        if (ScheduleSettingPage.getListMode() == 1) {
            ScheduleSettingPage.setListMode(0);
            refreshList(false);
            ViewHelper.updateButtonState(pageHost.leftButton, R.drawable.m_back, View.VISIBLE, 1);
            ViewHelper.updateButtonState(pageHost.editButton, R.drawable.m_top_edit, View.VISIBLE, 1);
            ViewHelper.updateButtonState(pageHost.rightButton, R.drawable.m_refresh, View.VISIBLE, 1);
        } else {
            enterRefreshMode();
        }
    }

    @Override
    public void refreshView() {
        refreshSwitchState();
    }

	
	private void enterRefreshMode() {
		setListMode(3);
        pageHost.getUiController().requestScheduleInfo(DeviceState.getInstance().deviceModel);
	}
	


	/**
	 * loadSchedules must precede buildViews, since the adapter is built on the schedules list and
	 * bindScheduleTable reads switchOn to choose the switch image.
	 */
	private void initialize() {
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        setListMode(0);
		pendingMode = 0;
		loadSchedules();
		buildViews();
	}
	
	/**
	 * Titles map 0 to Sunday through 6 to Saturday, and any other index keeps the Sunday title.
	 * scheduleAdapter must already exist; it is wrapped in an animating adapter whose first item
	 * animation waits 500 ms.
	 */
	private void bindScheduleTable() {
		listView=(DynamicListView)findViewById(R.id.sp_schedule_setting_schedule_list_content);
		int titleResId=R.string.sp_sunday_schedule; 
		switch (dayIndex) {
			case 0:
				titleResId=R.string.sp_sunday_schedule;
				break;

			case 1:
				titleResId=R.string.sp_monday_schedule;
				break;
			case 2:
				titleResId=R.string.sp_tuesday_schedule;
				break;
			case 3:
				titleResId=R.string.sp_wednesday_schedule;
				break;
			case 4:
				titleResId=R.string.sp_thursday_schedule;
				break;
			case 5:
				titleResId=R.string.sp_friday_schedule;
				break;
			case 6:
				titleResId=R.string.sp_saturday_schedule;
				break;
			default: break;
		}

		((TextView)findViewById(R.id.sp_schedule_setting_schedule_table_name)).setText(pageHost.getString(titleResId));

        ImageButton switchButton = (ImageButton)findViewById(R.id.sp_schedule_setting_schedule_table_switch);
        if (switchOn) {
            scheduleAdapter.enterEditMode();
            switchButton.setImageResource(R.drawable.m_on);
        } else {
            scheduleAdapter.exitEditMode();
            switchButton.setImageResource(R.drawable.m_off);
        }

       	DecoratedAdapter mAnimAdapter = new  DecoratedAdapter(this.scheduleAdapter);
       	mAnimAdapter.setAbsListView(this.listView);
       	mAnimAdapter.getAnimator().setInitialDelay(500);
       	this.listView.setAdapter(mAnimAdapter);
       	this.listView.setOnTouchListener((view, event) -> handleListTouch(view, event));
	}
	
    /**
     * Only hour and minute in the default time zone are compared, so dates are ignored: 08:30
     * gives 510 and 07:00 gives 420, and the result 90 sorts 07:00 first. The difference stays
     * within 1439 either way, so it cannot overflow.
     */
    private static int compareTimes(Schedule s1, Schedule s2) {
        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(s1.getStartTime());
        int t1 = cal.get(Calendar.HOUR_OF_DAY) * 60 +
                cal.get(Calendar.MINUTE);

        cal.setTimeInMillis(s2.getStartTime());
        int t2 = cal.get(Calendar.HOUR_OF_DAY) * 60 +
                cal.get(Calendar.MINUTE);

        return t1 - t2;
    }

	/**
	 * With needDeleteAll false the adapter redraws at once. With true, the list slides up by its
	 * own height over 400 ms, then fades in from 30% to full over 300 ms while the adapter is
	 * notified, so the new rows appear only after the slide. A null adapter skips both, and the
	 * add button is hidden only in mode 1.
	 */
	public void refreshList(boolean needDeleteAll) {
        if (scheduleAdapter != null) {
            if (!needDeleteAll) {
                scheduleAdapter.notifyDataSetChanged();
            }
            else {
                Animation animation = new TranslateAnimation(0f,0f,0,-listView.getHeight());
                animation.setDuration(400);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}
                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        Animation ani = new AlphaAnimation(0.3f, 1);
                        ani.setDuration(300);
                        listView.startAnimation(ani);
                        scheduleAdapter.notifyDataSetChanged();
                    }
                });
                listView.startAnimation(animation);
            }
        }

        if (listMode == 1)
        {
        	hideAddButton();
        } else {
        	showAddButton();
        }
    }

    // Show button to add scheduled task
	public void showAddButton() {
        findViewById(R.id.sp_schedule_setting_add_schedule).setVisibility(View.VISIBLE);
	}

	public static int getListMode() {
		return listMode;
	}
	
	/**
	 * listMode is static, so every page of this class reads and writes one shared value.
	 */
	public static void setListMode(int mode) {
		ScheduleSettingPage.listMode = mode;
	}

	// Remove existing scheduled tasks and reload them
    public void reloadSchedules(boolean needDeleteAll) {
        // Overlays are hidden, cached item views reset and data reloaded from the shared state
        // before the list redraws.
        hideOverlays();
        resetAdapter();
        loadSchedules();
        refreshList(needDeleteAll);
    }

	// Refresh switch state and button state with schedule state
    public void refreshSwitchState() {
        // Re-enables the switch that onClick disabled, reloads switchOn and the list, then sets
        // the adapter's mode and the switch image to match; scheduleAdapter must exist.
        ImageButton switchBtn = (ImageButton)findViewById(R.id.sp_schedule_setting_schedule_table_switch);
        switchBtn.setEnabled(true);
        loadSchedules();

        if (this.switchOn) {
            scheduleAdapter.enterEditMode();
            scheduleAdapter.notifyDataSetChanged();
            switchBtn.setImageResource(R.drawable.m_on);
        } else {
            scheduleAdapter.exitEditMode();
            scheduleAdapter.notifyDataSetChanged();
            switchBtn.setImageResource(R.drawable.m_off);
        }

    }
	
	@Override
	public void onClick(View v) {
        int vid = v.getId();
		switch (vid) {
            case R.id.sp_schedule_setting_menu_edit_schedule:
                enterEditMode();
                break;

            case R.id.sp_schedule_setting_menu_refresh_schedule:
                enterRefreshMode();
                break;

            case R.id.sp_schedule_setting_schedule_table_switch:
                // The switch stays disabled and shows the in-between image until
                // refreshSwitchState runs. The old value goes to previousSwitch for
                // setSchedulePowerFailed, the new one to this day's DeviceState flag (a dayIndex
                // outside 1 to 7 changes no flag), and a set command built from the whole schedule
                // payload runs as job 11.
                findViewById(R.id.sp_schedule_setting_schedule_table_switch).setEnabled(false);
                ImageView switchBtn = (ImageView) findViewById(R.id.sp_schedule_setting_schedule_table_switch);
                switchBtn.setImageResource(R.drawable.m_onoff);
                previousSwitch = switchOn;
                switchOn = !switchOn;

                switch (dayIndex) {
                    case 1:
                        DeviceState.getInstance().mondayEnabled = switchOn;
                        break;
                    case 2:
                        DeviceState.getInstance().tuesdayEnabled = switchOn;
                        break;
                    case 3:
                        DeviceState.getInstance().wednesdayEnabled = switchOn;
                        break;
                    case 4:
                        DeviceState.getInstance().thursdayEnabled = switchOn;
                        break;
                    case 5:
                        DeviceState.getInstance().fridayEnabled = switchOn;
                        break;
                    case 6:
                        DeviceState.getInstance().saturdayEnabled = switchOn;
                        break;
                    case 7:
                        DeviceState.getInstance().sundayEnabled = switchOn;
                        break;
                }

                String payload = pageHost.getUiController().buildSetCommand(ScheduleUtils.buildSchedulePayload());
                pageHost.getUiController().runJob(11, payload, 0);
                break;

            case R.id.sp_schedule_setting_add_schedule:
                // A day holds at most 30 schedules: at 30 a dialog appears instead, and below it
                // mode 2 is set before moving to target 0.
                if (schedules.size() >= 30) {
                    DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title,
                            R.string.sp_schedule_max_size_info, pageHost.getFragmentManager());
                } else {
                    listMode = 2;
                    ViewHelper.sendNextTarget(getContext(), 0);
                }
                break;
        }
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only a release while the menu is open and outside it (left of it, below its height or
        // above its top) closes it: the menu slides up by its height over 300 ms, is then laid out
        // just above the page's top edge, right-aligned, and the overlays are hidden. Returning
        // true keeps that release from the children.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            float x = ev.getX();
            float y = ev.getY();
            if (menuOpen) {
                if (x < menuView.getLeft()
                        || y > menuView.getHeight()
                        || y < menuView.getTop()) {
                    Animation animation = new TranslateAnimation(0f,0f,0,-menuView.getHeight());
                    animation.setDuration(300);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}
                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            int r = getWidth();
                            int t = -menuView.getHeight();
                            int l = r-menuView.getWidth();
                            int b = t+menuView.getHeight();
                            menuView.clearAnimation();
                            menuView.layout(l, t, r, b);
                            menuOpen = false;
                            hideOverlays();
                        }
                    });
                    menuView.startAnimation(animation);

                    return true;
                }
            }
        }
		return super.onInterceptTouchEvent(ev);
	}
	

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Each layout pass parks the menu right-aligned from minus its height to 0, just above the
		// top edge, and marks it closed.
		menuView.layout(getWidth()-menuView.getWidth(),-menuView.getHeight(),getWidth(),0);
        menuOpen = false;
	}

    @Override
    public void setBtnStyle(int style) {
        // Mode 1 shows the save icon on the right and hides the edit and left buttons with their
        // images kept; any other mode shows back, edit and refresh.
        if (getListMode() == 1) {
            ViewHelper.updateButtonState(pageHost.rightButton, R.drawable.sp_save, View.VISIBLE, style);
            MyImageButton editBtn = pageHost.editButton;
            ViewHelper.updateButtonState(editBtn, editBtn.getImageResource(), View.GONE, style);
            ViewHelper.updateButtonState(pageHost.leftButton, pageHost.leftButton.getImageResource(), View.GONE, style);

        } else {
            ViewHelper.updateButtonState(pageHost.leftButton, R.drawable.m_back, View.VISIBLE, style);
            ViewHelper.updateButtonState(pageHost.editButton, R.drawable.m_top_edit, View.VISIBLE, style);
            ViewHelper.updateButtonState(pageHost.rightButton, R.drawable.m_refresh, View.VISIBLE, style);
        }
    }

    /**
     * Rolls back a failed switch command, locally and through ScheduleUtils.setFlag, then lets
     * refreshSwitchState redraw and re-enable the switch.
     */
    public void setSchedulePowerFailed() {
        // refreshSwitchState reloads switchOn from DeviceState, so the flag is restored there too.
        switchOn = previousSwitch;
        ScheduleUtils.setFlag(dayIndex, previousSwitch);
        refreshSwitchState();
    }

    public void setSingleDelFailed() {
        // Restores the last deleted item into this day's list and flushes that list, using the
        // item recorded by the adapter's delete callback.
        ScheduleUtils.addEntry(dayIndex, selectedItem);
        ScheduleUtils.flushList(dayIndex);
    }

    public void setSingleSwitchFailed() {
        // Gives the last toggled item the state the adapter reported with that toggle.
        selectedItem.setActive(pendingState);
    }


	@Override
	public void setTitle() {
        ViewHelper.setWeekdayText(pageHost.titleText, dayIndex);

	}
	
	public void buildViews() {
		getContext();
		Context context = pageHost.getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
        LayoutInflater.from(context).inflate(R.layout.sp_schedule_setting, this, true);
        
		// The menu is inflated with no parent and added full width and wrap height, pinned
		// top-right; onLayout then moves it off-screen.
		menuView=inflater.inflate(R.layout.sp_schedule_setting_menu,null);
		ViewGroup container=(RelativeLayout)findViewById(R.id.schedule_setting_main_layout);
		RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		container.addView(menuView, lp);

		// The adapter must be created before bindScheduleTable, which uses it, and its listener
		// records the item and state the failure methods restore.
		scheduleAdapter = new ScheduleListAdapter(getContext(), schedules, dayIndex, pageHost.getUiController());
        scheduleAdapter.setListener(new ScheduleListAdapter.OnScheduleChangeListener() {
            @Override
            public void onScheduleDeleted(Schedule schedule) {
                selectedItem = schedule;
            }

            @Override
            public void onScheduleToggled(Schedule schedule, boolean state) {
                selectedItem = schedule;
                pendingState = state;
            }
        });

	    bindScheduleTable();
		
		findViewById(R.id.sp_schedule_setting_schedule_table_switch).setOnClickListener(this);
        findViewById(R.id.sp_schedule_setting_add_schedule).setOnClickListener(this);
        findViewById(R.id.sp_schedule_setting_add_schedule).setFocusableInTouchMode(true);
		menuView.findViewById(R.id.sp_schedule_setting_menu_edit_schedule).setOnClickListener(this);
		menuView.findViewById(R.id.sp_schedule_setting_menu_refresh_schedule).setOnClickListener(this);
        hideOverlays();
	}
	
	public void hideAddButton() {
        findViewById(R.id.sp_schedule_setting_add_schedule).setVisibility(View.GONE);
	}
	
	// Copy schedules from device state to local cache
	public void loadSchedules() {

        // switchOn is updated even when the list lookup below fails; a dayIndex outside 1 to 7
        // leaves it unchanged.
        switch (dayIndex) {
            case 1:
                switchOn = DeviceState.getInstance().mondayEnabled;
                break;
            case 2:
                switchOn = DeviceState.getInstance().tuesdayEnabled;
                break;
            case 3:
                switchOn = DeviceState.getInstance().wednesdayEnabled;
                break;
            case 4:
                switchOn = DeviceState.getInstance().thursdayEnabled;
                break;
            case 5:
                switchOn = DeviceState.getInstance().fridayEnabled;
                break;
            case 6:
                switchOn = DeviceState.getInstance().saturdayEnabled;
                break;
            case 7:
                switchOn = DeviceState.getInstance().sundayEnabled;
                break;
        }

        ArrayList<Schedule> list = ScheduleUtils.getList(dayIndex);
        // With no list for this day, the cached schedules keep their previous contents.
        if (list == null) {
            return;
        }

		// The existing list is cleared and refilled rather than replaced, since this is the
		// instance handed to the adapter in buildViews.
		schedules.clear();

		int i = 0;
		for (i = 0; i < list.size(); i++) {
            Schedule item = list.get(i);
            // The weekday gets this page's dayIndex.
            item.setWeekday(dayIndex);
			schedules.add(item);
		}

        // Order the schedules by clock-time
        Collections.sort(schedules, (o1, o2) -> compareTimes(o1, o2));
	}
}
