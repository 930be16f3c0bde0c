/*
 * Screen for adding a weekly time range for one or more weekdays, or for editing one stored entry.
 * The user picks start and end times through TimePickerDialog callbacks and toggles day buttons in
 * onClick, which keep the hour and minute fields and the dayChecked and dayFlags arrays in step.
 * Saving runs validateAndSave, then applySchedule, buildDaySchedules and saveSchedules: on each
 * chosen day the new range is merged with any active stored range it touches or overlaps, the
 * day's list in ScheduleUtils is rewritten or appended to, and a set command is sent through the
 * host's UI controller. setScheduleFailed puts back the day lists held before the save, and an end
 * at midnight is kept as 24:00 throughout.
 */
package com.garmetra.edilife.smartplug.page;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.cgi.DialogFactory;
import app.cgi.ScheduleUtils;
import app.cgi.ViewHelper;

import com.garmetra.edilife.R;
import com.garmetra.edilife.smartplug.picker.time.TimePickerDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import app.mainframe.ActionListener;
import app.mainframe.DialogButtonListener;
import app.mainframe.MainFragment;
import app.state.Schedule;

/**
 * Acts as its own click, action, dialog-button and time-set listener, so every callback below
 * reads and writes the same fields.
 */
public class ScheduleSettingsDetailPage extends BasePage implements View.OnClickListener, ActionListener, DialogButtonListener, TimePickerDialog.OnTimeSetListener {
	private Button startTimeButton;
	private Button endTimeButton;
	private RelativeLayout dayBody;
	private TextView repeatTitle;
	/**
	 * Chosen times as hour and minute; endHour may be 24 with endMinute 0 for an end at midnight,
	 * so start-before-end checks stay simple (22:00 to 24:00 passes, 22:00 to 00:00 would not).
	 */
	private int startHour;
	private int startMinute;
	private int endHour;
	private int endMinute;
	/**
	 * Times the pickers open at, read once from the schedule in loadTimeFields; onTimeSet does not
	 * change them.
	 */
	private int startPickerHour;
	private int startPickerMinute;
	private int endPickerHour;
	private int endPickerMinute;
	/**
	 * Active state given to each entry added on save; nothing in this class changes it.
	 */
	private boolean enabled = true;
	
	/**
	 * Per-day results of buildDaySchedules: the list an overlapped day is rewritten with, made of
	 * its non-overlapping entries plus one merged entry.
	 */
	private ArrayList<Schedule> sunSchedules = new ArrayList<Schedule>();
	private ArrayList<Schedule> monSchedules = new ArrayList<Schedule>();
	private ArrayList<Schedule> tueSchedules = new ArrayList<Schedule>();
	private ArrayList<Schedule> wedSchedules = new ArrayList<Schedule>();
	private ArrayList<Schedule> thuSchedules = new ArrayList<Schedule>();
	private ArrayList<Schedule> friSchedules = new ArrayList<Schedule>();
	private ArrayList<Schedule> satSchedules = new ArrayList<Schedule>();
	/**
	 * Per-day record of every entry the day held before the save, shown in the merge dialog and
	 * used by setScheduleFailed to restore the day.
	 */
	private ArrayList<Schedule> sunOverlaps = new ArrayList<Schedule>();
	private ArrayList<Schedule> monOverlaps = new ArrayList<Schedule>();
	private ArrayList<Schedule> tueOverlaps = new ArrayList<Schedule>();
	private ArrayList<Schedule> wedOverlaps = new ArrayList<Schedule>();
	private ArrayList<Schedule> thuOverlaps = new ArrayList<Schedule>();
	private ArrayList<Schedule> friOverlaps = new ArrayList<Schedule>();
	private ArrayList<Schedule> satOverlaps = new ArrayList<Schedule>();
	
	/**
	 * Indexed 0 (Monday) to 6 (Sunday); true once the new range merged with at least one stored
	 * entry on that day, and rebuilt on each save.
	 */
	private boolean[] overlap;
	/**
	 * Seven 0/1 flags, Monday first, naming the days a save writes to; the day number is index +
	 * 1.
	 */
	private int[] dayFlags = new int[7];
	private MainFragment host;
	/**
	 * Button order fixes the indexes used everywhere: 0 to 6 are Monday to Sunday and 7 is the
	 * every-day toggle.
	 */
	private int[] dayButtonIds = {
		R.id.sp_schedule_setting_detail_mon,
		R.id.sp_schedule_setting_detail_tue,
		R.id.sp_schedule_setting_detail_wed,
		R.id.sp_schedule_setting_detail_thu,
		R.id.sp_schedule_setting_detail_fri,
		R.id.sp_schedule_setting_detail_sat,
		R.id.sp_schedule_setting_detail_sun,
		R.id.sp_schedule_setting_detail_every,
	};
	
	/**
	 * Eight, counting the every-day toggle; loops over the weekdays alone use dayCount - 1.
	 */
	private int dayCount = dayButtonIds.length;
	private Button[] dayButtons = new Button[dayCount];
	/**
	 * Checked state per button, with the same indexes as dayButtonIds.
	 */
	private boolean[] dayChecked = new boolean[dayCount];
	private int mode;
	private Schedule schedule;
	/**
	 * Separate copy of the schedule as it was on entry, used to find and restore the stored entry
	 * in edit mode and to keep its active state.
	 */
	private Schedule originalSchedule;
	/**
	 * Day number 1 (Monday) to 7 (Sunday) the page was opened for; it is preselected and is the
	 * day edited in mode 1.
	 */
	private int day;
	
	/**
	 * A new rule defaults to now until one hour later; when that hour wraps past midnight the end
	 * becomes 23:59 instead. Example: opened at 23:20, the hour after reads 0, which is below 23,
	 * so the end is set to 23:59.
	 */
	public ScheduleSettingsDetailPage(MainFragment host, Schedule schedule, int mode, int day){
		super(host.getActivity().getApplicationContext());
		
		this.host = host;
		long now = System.currentTimeMillis();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now);
		int startHour = c.get(Calendar.HOUR_OF_DAY);
		c.set(Calendar.HOUR_OF_DAY, startHour+1);
		long later = c.getTimeInMillis();
		int endHour = c.get(Calendar.HOUR_OF_DAY);
		if (startHour > endHour) {
			c.set(Calendar.HOUR_OF_DAY, 23);
			c.set(Calendar.MINUTE, 59);
			later = c.getTimeInMillis();
		}
		this.mode = mode;
		// originalSchedule is always a new object, so later changes to this.schedule, which is the
		// passed-in entry when one is given, do not reach it.
		originalSchedule = schedule != null ? new Schedule(schedule.getStartTime(), schedule.getEndTime(), schedule.isActive()) : new Schedule(now,later,true);
		this.schedule = schedule == null?new Schedule(now,later,true):schedule;
		this.day = day;
		// selectDay must run before initialize so initViews paints the preselected day button.
		selectDay(day);
		initialize();
	}

	/**
	 * Counts checked entries among the first dayCount buttons and, when apply is true, copies them
	 * into dayFlags; apply needs dayCount of at most seven, the length of dayFlags.
	 */
	private int countCheckedDays(int dayCount, boolean apply) {
		int checkedCount = 0;
		
		for (int i = 0; i < dayCount; i++) {
			checkedCount += ViewHelper.booleanToInt(dayChecked[i]);
			
			if (apply) {
				dayFlags[i] = ViewHelper.booleanToInt(dayChecked[i]);
			}
		}
		return checkedCount;
	}
	
	/**
	 * Turns an end of 00:00 into 24:00 so it compares after every start; any other end is left as
	 * it is.
	 */
	private void normalizeEndTime() {
		if (endHour == 0 && endMinute == 0) {
			endHour = 24;
		}
	}
	
	/**
	 * Runs after one weekday was toggled: it resyncs dayFlags from the seven weekday checks, then
	 * keeps the every-day toggle consistent. If it was on, a day has just been cleared, so it goes
	 * off; if all seven are now on, it turns on. Example: Monday to Saturday checked, tap Sunday,
	 * the count is 7 and the every button is highlighted.
	 */
	private void updateDayButton(View v, boolean select) {
		int checkedCount = countCheckedDays(dayCount - 1, true);
		
		if (dayChecked[7]) {
			dayButtons[7].setBackgroundColor(Color.WHITE);
			dayChecked[7] = false;
		} else if (checkedCount == 7) {
			dayButtons[7].setBackgroundColor(getResources().getColor(R.color.item_bg));
			dayChecked[7] = true;
		}
		
		v.setBackgroundColor(select ? getResources().getColor(R.color.item_bg) : Color.WHITE);
	}
	
	/**
	 * Writes the result of buildDaySchedules; erCount is the number of overlapping item pairs
	 * found, not a count of days. With overlaps and showDialog true the user is asked first, and
	 * onDialogButtonClick makes the same writes on yes.
	 */
	private void saveSchedules(boolean showDialog, int dayCount, int erCount) {
		if (erCount > 0) {
			if (showDialog) {
				showOverlapDialog(erCount);
			} else {
				// An overlapped day has its stored list cleared and refilled with its merged list;
				// any other chosen day gets the new range appended, and setFlag is called only
				// when that day held no entries before.
				for (int i = 0; i < 7; i++) {
					if (dayFlags[i] == 1) {
						if (overlap[i]) {
							int day = i + 1;
							ScheduleUtils.resetList(day);
							ArrayList<Schedule> list = null;
							
							// Day 6 (Saturday) is reached through default.
							switch (day) {
							case 1:
								list = monSchedules;
								break;
							case 2:
								list = tueSchedules;
								break;
							case 3:
								list = wedSchedules;
								break;
							case 4:
								list = thuSchedules;
								break;
							case 5:
								list = friSchedules;
								break;
							case 7:
								list = sunSchedules;
								break;
							default:
								list = satSchedules;
								break;
							}
							
							for (int j = 0; j < list.size(); j++) {
								ScheduleUtils.addEntry(day, list.get(j));
							}
							
							ScheduleUtils.flushList(day);
						} else {
							int day = i + 1;
							int count = ScheduleUtils.getList(day).size();
							long startTime = toTimeMillis(startHour, startMinute);
							long endTime = toTimeMillis(endHour, endMinute);
							Schedule newSchedule = new Schedule(startTime, endTime, enabled);
							ScheduleUtils.addEntry(day, newSchedule);
							ScheduleUtils.flushList(day);
							
							if (count == 0) {
								ScheduleUtils.setFlag(day, true);
							}
						}
					}
				}
				
				sendScheduleUpdate();
			}
		} else {
			// No overlaps anywhere: each chosen day just gets the new range appended.
			for (int i = 0; i < dayCount; i++) {
				if (dayFlags[i] == 1) {
					int day = i + 1;
					int count = ScheduleUtils.getList(day).size();
					long startTime = toTimeMillis(startHour, startMinute);
					long endTime = toTimeMillis(endHour, endMinute);
					Schedule newSchedule = new Schedule(startTime, endTime, enabled);
					ScheduleUtils.addEntry(day, newSchedule);
					ScheduleUtils.flushList(day);
					
					if (count == 0) {
						ScheduleUtils.setFlag(day, true);
					}
				}
			}
			// Sent once, after every chosen day has been flushed.
			sendScheduleUpdate();
		}
	}
	
	/**
	 * In edit mode the stored entry is replaced before the lists are compared, so
	 * buildDaySchedules already sees the new times.
	 */
	private void applySchedule(boolean showDialog) {
		long startTime;
		long endTime;
		
		//edit page in editing mode
		if (mode == 1) {
			startTime = toTimeMillis(startHour, startMinute);
			endTime = toTimeMillis(endHour, endMinute);
			if (this.schedule == null) {
				this.schedule = new Schedule(startTime, endTime, enabled);
			} else {
				this.schedule.setStartTime(startTime);
				this.schedule.setEndTime(endTime);
				// An edit changes the times only; a rule switched off in the list stays off.
				this.schedule.setActive(originalSchedule.isActive());
			}
			// Puts this.schedule in place of the stored entry matching originalSchedule;
			// setScheduleFailed reverses this.
			ScheduleUtils.replaceEntry(day,this.schedule, originalSchedule);
		}
		
		//calculate overlap:
		buildDaySchedules(showDialog);
	}

	/**
	 * For each chosen day compares the new range with every stored entry, in minutes of the day.
	 * Entries it does not touch, and inactive ones, are kept; those it overlaps or touches are
	 * folded into one merged entry. Example: stored 08:00-10:00 and 12:00-14:00, new 09:00-13:00:
	 * both overlap, the day's list becomes one entry 08:00-14:00, and overlapFlagCount is 2.
	 */
	private void buildDaySchedules(boolean showDialog) {
		int day;
		int dayCount = dayFlags.length;
		int overlapFlagCount =0;
		ArrayList<Schedule> list;
		ArrayList<Schedule> erList;
		ArrayList<Schedule> overLapList;
		// Fresh for each save, so flags from an earlier attempt do not carry over.
		overlap = new boolean[7];
		
		for (int i = 0; i < dayCount; i++) {
			if (dayFlags[i] == 1) {
				day = i + 1;
				list = ScheduleUtils.getList(day);
				erList = new ArrayList<Schedule>();
				overLapList = new ArrayList<Schedule>();
				// Working copy that grows into the merged entry, so this.schedule itself keeps its
				// times.
				Schedule newSchedule = this.schedule == null ? null : new Schedule(this.schedule.getStartTime(), this.schedule.getEndTime(), this.schedule.isActive());
				if (newSchedule == null) {
					newSchedule = new Schedule(0, 0, true);
				}

				// A day without a list ends the whole save here: nothing is written and no command
				// is sent.
				if (list == null) {
					return;
				}

				for (int j = 0; j < list.size(); j++) {
					Schedule item = list.get(j);
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(item.getStartTime());
					int itemStartHour = calendar.get(Calendar.HOUR_OF_DAY);
					int itemStartMinute = calendar.get(Calendar.MINUTE);
					calendar.setTimeInMillis(item.getEndTime());
					int itemEndHour = calendar.get(Calendar.HOUR_OF_DAY);
					int itemEndMinute = calendar.get(Calendar.MINUTE);
					int totalItemStartMinute = itemStartHour * 60 + itemStartMinute;
					int totalItemEndMinute = itemEndHour * 60 + itemEndMinute;
					// An item ending at 00:00 is treated as ending at 24:00, that is 1440.
					if (totalItemEndMinute == 0) {
						totalItemEndMinute = 24*60;
					}
					// endHour may be 24 after normalizeEndTime or a clamp, giving 1440, so a range
					// ending at midnight covers items up to the end of the day.
					int totalNewItemStartMinute = startHour * 60 + startMinute;
					int totalNewItemEndMinute = endHour * 60 + endMinute;
					boolean active = item.isActive();

					// no overlap: the new range lies completely after or before the item, or the item
					// or the rule being saved is inactive
					if ((totalNewItemStartMinute > totalItemStartMinute && totalNewItemStartMinute > totalItemEndMinute)
						|| (totalNewItemEndMinute < totalItemStartMinute && totalNewItemEndMinute < totalItemEndMinute)
						|| !active || !this.schedule.isActive()) {
						// Each item goes into overLapList, the before-save record, and a kept item
						// also into erList. Touching ranges count as overlapping: stored
						// 08:00-10:00 and new 10:00-11:00 give 600 > 600 false and 660 < 480
						// false, so they merge into 08:00-11:00.
						overLapList.add(item);
						erList.add(item);
					} else {
						// The overlapping item is left out of erList; its span lives on in
						// newSchedule.
						overLapList.add(item);

						// Start from the item's times and take the new range's start or end
						// wherever that one reaches further.
						int newStartHour = itemStartHour;
						int newStartMinute = itemStartMinute;
						int newEndHour = itemEndHour;
						int newEndMinute = itemEndMinute;

						// calculate startTime: the earlier of both
						if (startHour <= newStartHour) {
							if (startHour == newStartHour) {
								if (newStartMinute >= startMinute) {
									newStartMinute = startMinute;
								}
							} else {
								newStartMinute = startMinute;
							}
							newStartHour = startHour;
						}

						// calculate endTime: the later of both, 00:00 counts as 24:00
						if ((endHour == 0 && endMinute == 0) || (newEndHour == 0 && newEndMinute == 0)) {
							newEndHour = 24;
							newEndMinute = 0;
						} else if (endHour >= newEndHour) {
							if (endHour == newEndHour) {
								if (newEndMinute <= endMinute) {
									newEndMinute = endMinute;
								}
							} else {
								newEndMinute = endMinute;
							}
							newEndHour = endHour;
						}
						
						// Hour 24 goes through Calendar's rollover to 00:00 of the next day, which
						// is later read back as 24:00.
						long newStartTime = toTimeMillis(newStartHour, newStartMinute);
						long newEndTime = toTimeMillis(newEndHour, newEndMinute);

						// This pair was merged from the new range alone, so a second overlapping
						// item on the same day widens the earlier merged entry by millisecond min
						// and max; the merged entry is added to erList only on the first overlap.
						if (overlap[i]) {
							newStartTime = Math.min(newStartTime, newSchedule.getStartTime());
							newEndTime = Math.max(newEndTime, newSchedule.getEndTime());
						} else {
							erList.add(newSchedule);
						}
						newSchedule.setStartTime(newStartTime);
						newSchedule.setEndTime(newEndTime);
						overlap[i] = true;
						overlapFlagCount++;
					}

					// Stores the day's lists after each item; a day with no stored entries never
					// gets here and its overlap flag stays false.
					switch (day) {
					case 1:
						monSchedules = erList;
						monOverlaps = overLapList;
						break;
					case 2:
						tueSchedules = erList;
						tueOverlaps = overLapList;
						break;
					case 3:
						wedSchedules = erList;
						wedOverlaps = overLapList;
						break;
					case 4:
						thuSchedules = erList;
						thuOverlaps = overLapList;
						break;
					case 5:
						friSchedules = erList;
						friOverlaps = overLapList;
						break;
					case 7:
						sunSchedules = erList;
						sunOverlaps = overLapList;
						break;
					default:
						satSchedules = erList;
						satOverlaps = overLapList;
						break;
					}
				}
			}
		}
		
		// dayCount here is seven, the length of dayFlags.
		saveSchedules(showDialog, dayCount, overlapFlagCount);
	}

	/**
	 * Called after a new start: if the start is not before the end, the end moves to one hour
	 * after the start, capped at 24:00. Example: end 10:00, start picked 23:30, the end becomes
	 * 24:30 and updateEndTimeText clamps it to 24:00. A start of 23:59 with the end already after
	 * it sets the end to 24:00.
	 */
	private void incrementStartTime(SimpleDateFormat sdf) {
		boolean needSetEndTime = false;
		
		if (startHour > endHour) {
			needSetEndTime = true;
		} else if (startHour == endHour){
			if (startMinute >= endMinute) {
				needSetEndTime = true;
			}
		}
		
		if (needSetEndTime) {
			endHour = startHour + 1;
			endMinute = startMinute;
			updateEndTimeText(sdf);
		} else if (startHour == 23 && startMinute == 59) {
			endHour = 24;
			endMinute = 0;
			endTimeButton.setText("24:00");
		}
	}

	/**
	 * Rolls a minute of 60 into the next hour and clamps any hour past 23 to 24:00, so the end
	 * never runs into the next day; the button then shows 24:00, not a formatted 00:00.
	 */
	private void updateEndTimeText(SimpleDateFormat sdf) {
		if (endMinute > 59) {
			endHour = endHour + 1;
			endMinute = 0;
		}
		if (endHour > 23) {
			endHour = 24;
			endMinute = 0;
			endTimeButton.setText("24:00");
		} else {
			endTimeButton.setText(sdf.format(new Date(toTimeMillis(endHour, endMinute))));
		}
	}

	/**
	 * Takes today's date from the current instant and sets only hour and minute, so its seconds
	 * and milliseconds remain; Calendar is lenient by default, so hour 24 gives 00:MM of the next
	 * day.
	 */
	private long toTimeMillis(int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		return c.getTimeInMillis();
	}

	/**
	 * The picker fields load before the views; initViews then reads the schedule again for the
	 * hour and minute fields.
	 */
	private void initialize() {
		loadTimeFields();
		initViews();
	}

	/**
	 * Day 1 (Monday) to 7 (Sunday) is preselected in both dayChecked and dayFlags; any other value
	 * leaves all days unchecked, so the user must pick one before saving.
	 */
	private void selectDay(int day) {
		switch (day) {
		case 1:
			dayChecked[day - 1] = true;
			dayFlags[day - 1] =  1;
			break;
		case 2:
			dayChecked[day - 1] = true;
			dayFlags[day - 1] =  1;
			break;
		case 3:
			dayChecked[day - 1] = true;
			dayFlags[day - 1] =  1;
			break;
		case 4:
			dayChecked[day - 1] = true;
			dayFlags[day - 1] =  1;
			break;
		case 5:
			dayChecked[day - 1] = true;
			dayFlags[day - 1] =  1;
			break;
		case 6:
			dayChecked[day - 1] = true;
			dayFlags[day - 1] =  1;
			break;
		case 7:
			dayChecked[day - 1] = true;
			dayFlags[day - 1] =  1;
			break;
		default:
			break;
		}
	}

	/**
	 * Copies the every-day toggle into all seven dayFlags; onClick then copies it into dayChecked.
	 */
	private void syncAllDays() {
		for (int i = 0; i < dayCount - 1; i++) {
			dayFlags[i] = ViewHelper.booleanToInt(dayChecked[7]);
		}
	}

	/**
	 * Builds one set command from the current ScheduleUtils payload and hands it to the host's UI
	 * controller.
	 */
	private void sendScheduleUpdate() {
		String msg = host.getUiController().buildSetCommand(ScheduleUtils.buildSchedulePayload());
		host.getUiController().runJob(10, msg, 0);
	}

	/**
	 * Message list: an introductory string, then one line per overlapped day listing each entry it
	 * held before the save, such as MON : 08:00 to 10:00 / 12:00 to 14:00, where the middle word
	 * comes from R.string.to.
	 */
	private void showOverlapDialog(int erCount) {
		Calendar c = Calendar.getInstance();
		DateFormat sdf = new SimpleDateFormat("HH:mm");
		ArrayList<String> messages = new ArrayList<String>();

		messages.add(host.getResources().getString(R.string.sp_overlap_information));
		// show overlap message
		int NUM_OF_WEEKDAYS = 7;
		for (int b = 0; b < NUM_OF_WEEKDAYS; b++) {
			if (this.overlap[b] == true) {
				String msgText = "";
				ArrayList<Schedule> timeData = null;
				switch (b + 1) {
				case 1:
					timeData = monOverlaps;
					msgText += "MON : ";
					break;
				case 2:
					timeData = tueOverlaps;
					msgText += "TUE : ";
					break;
				case 3:
					timeData = wedOverlaps;
					msgText += "WED : ";
					break;
				case 4:
					timeData = thuOverlaps;
					msgText += "THU : ";
					break;
				case 5:
					timeData = friOverlaps;
					msgText += "FRI : ";
					break;
				case 7:
					timeData = sunOverlaps;
					msgText += "SUN : ";
					break;
				default:
					timeData = satOverlaps;
					msgText += "SAT : ";
					break;
				}

				for (int i = 0; i < timeData.size(); i++) {
					Schedule d = timeData.get(i);
					String mark = " / ";

					if (i != 0) {
						msgText += mark;
					}

					// start time
					c.setTimeInMillis(d.getStartTime());
					msgText += sdf.format(new Date(c.getTimeInMillis()));
					msgText += " " + getContext().getString(R.string.to) + " ";
					
					// end time
					c.setTimeInMillis(d.getEndTime());
					// An end stored as 00:00 is shown as 24:00, matching the buttons.
					if (c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0) {
						msgText += "24:00";
					} else {
						msgText += sdf.format(new Date(c.getTimeInMillis()));
					}
				}

				messages.add(msgText);
			}
		}

		// This page is passed as the listener, so the answer arrives in onDialogButtonClick.
		DialogFactory.showYesNoListDialog(this, R.string.dialog_merge_title, messages, R.string.m_yes, R.string.m_no, host.getFragmentManager());
	}

	/**
	 * Sets back and save icons on the host's left and right buttons; the edit button keeps its
	 * current image.
	 */
	@Override
	public void setBtnStyle(int sytle) {
		ViewHelper.updateButtonState(host.leftButton,R.drawable.m_back,0,sytle);
		ViewHelper.updateButtonState(host.rightButton,R.drawable.sp_save,0,sytle);
		ViewHelper.updateButtonState(host.editButton,host.editButton.getImageResource(),8,sytle);
	}

	@Override
	public void setTitle() {
		// Mode 1 edits an existing entry; any other mode adds new ones.
		if (mode == 1) {
			ViewHelper.fadeOutAndSetResource(host.titleText, R.string.sp_edit_schedule);
		} else {
			ViewHelper.fadeOutAndSetResource(host.titleText, R.string.sp_add_schedule);
		}
	}

	@Override
	public void onEditButtonClick() {		
	}
	
	@Override
	public void onRightButtonClick() {
		// The right button is save.
		validateAndSave();
	}

	@Override
	public void onLeftButtonClick() {
		// Broadcasts the previous-page action; this path writes nothing.
		ViewHelper.sendBroadcastAction(getContext(), "com.garmetra.airbox.smartplug.mainframe.action.previous");
	}

	@Override
	public void refreshView() {}

	/**
	 * Start and end buttons open pickers tagged startPicker and endPicker, the tags onTimeSet
	 * tells apart.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		switch (id) {
			case R.id.sp_schedule_setting_detail_start_time: 
				TimePickerDialog.newInstance(this, startPickerHour, startPickerMinute, true).show(host.getFragmentManager(), "startPicker");
				break;
			case R.id.sp_schedule_setting_detail_end_time: 
				TimePickerDialog.newInstance(this, endPickerHour, endPickerMinute, true).show(host.getFragmentManager(), "endPicker");
				break;
			case R.id.sp_schedule_setting_detail_mon: 
				// Each weekday button flips its own check, then updateDayButton resyncs dayFlags
				// and the every-day toggle.
				dayChecked[0] = !dayChecked[0];
				updateDayButton(dayButtons[0], dayChecked[0]);
				break;
			case R.id.sp_schedule_setting_detail_tue: 
				dayChecked[1] = !dayChecked[1];
				updateDayButton(dayButtons[1], dayChecked[1]);
				break;
			case R.id.sp_schedule_setting_detail_wed: 
				dayChecked[2] = !dayChecked[2];
				updateDayButton(dayButtons[2], dayChecked[2]);
				break;
			case R.id.sp_schedule_setting_detail_thu: 
				dayChecked[3] = !dayChecked[3];
				updateDayButton(dayButtons[3], dayChecked[3]);
				break;
			case R.id.sp_schedule_setting_detail_fri: 
				dayChecked[4] = !dayChecked[4];
				updateDayButton(dayButtons[4], dayChecked[4]);
				break;
			case R.id.sp_schedule_setting_detail_sat: 
				dayChecked[5] = !dayChecked[5];
				updateDayButton(dayButtons[5], dayChecked[5]);
				break;
			case R.id.sp_schedule_setting_detail_sun: 
				dayChecked[6] = !dayChecked[6];
				updateDayButton(dayButtons[6], dayChecked[6]);
				break;
			case R.id.sp_schedule_setting_detail_every: 
				// The every-day toggle sets all eight checks and colors to its own new state;
				// dayFlags are set first by syncAllDays.
				dayChecked[7] = !dayChecked[7];
				syncAllDays();
				int bgColor = getResources().getColor(R.color.item_bg);
				
				for (int i = 0; i < dayCount; i++) {
					dayButtons[i].setBackgroundColor(dayChecked[7] ? bgColor : Color.WHITE);
					dayChecked[i] = dayChecked[7];
				}
				
				break;
			default: 
				break;
		}
	}

	/**
	 * Inflates the layout into this page and binds its views. In edit mode the day selection is
	 * hidden, since an edit applies only to the page's own day; when ScheduleSettingPage reports
	 * list mode 1, the day buttons are made unclickable.
	 */
	public void initViews() {
		getContext();
	    LayoutInflater inflater = LayoutInflater.from(host.getContext());
	    inflater.inflate(R.layout.sp_schedule_setting_detail_page, this, true);
		startTimeButton = (Button) findViewById(R.id.sp_schedule_setting_detail_start_time);
		endTimeButton = (Button) findViewById(R.id.sp_schedule_setting_detail_end_time);
		dayBody = (RelativeLayout) findViewById(R.id.sp_schedule_setting_detail_day_body);
		repeatTitle = (TextView) findViewById(R.id.sp_schedule_setting_repeat_title);
		startTimeButton.setOnClickListener(this);
		startTimeButton.setFocusableInTouchMode(true); 
		endTimeButton.setOnClickListener(this);
		endTimeButton.setFocusableInTouchMode(true); 
		
	    if (mode == 1) {
	    	repeatTitle.setVisibility(View.GONE);
	    	dayBody.setVisibility(View.GONE);
	    } else {
	    	repeatTitle.setVisibility(View.VISIBLE);
	    	dayBody.setVisibility(View.VISIBLE);
	    }
	    
		for (int i = 0; i < dayCount; i++) {
			dayButtons[i] = (Button) findViewById(dayButtonIds[i]);
			dayButtons[i].setOnClickListener(this);
			
			if (ScheduleSettingPage.getListMode() == 1) {
				dayButtons[i].setClickable(false);
			}
			
			if (dayChecked[i]) {
				dayButtons[i].setBackgroundColor(getResources().getColor(R.color.item_bg));
			}
		}
		
		if (schedule != null) {
			long startTime = schedule.getStartTime();
			long endTime = schedule.getEndTime();
			
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			startTimeButton.setText(sdf.format(new Date(startTime)));
			Calendar calendar = Calendar.getInstance();
			
			calendar.setTimeInMillis(endTime);
			
			if (calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0) {
				endTimeButton.setText("24:00");
			} else {
				endTimeButton.setText(sdf.format(new Date(endTime)));
			}
			
			calendar.setTimeInMillis(startTime);
			startHour = calendar.get(Calendar.HOUR_OF_DAY);
			startMinute = calendar.get(Calendar.MINUTE);
			calendar.setTimeInMillis(endTime);
			endHour = calendar.get(Calendar.HOUR_OF_DAY);
			endMinute = calendar.get(Calendar.MINUTE);
			// An end at 00:00 becomes 24:00 here, so a save without new picks compares it as the
			// end of the day.
			normalizeEndTime();
		}
	}
	
	/**
	 * Picks land only in the hour and minute fields and the button text; nothing is stored until
	 * save.
	 */
	@Override
	public void onTimeSet(String tag, int h, int m) {
		if (tag.equals("startPicker")) {
			startHour = h;
			startMinute = m;
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			startTimeButton.setText(sdf.format(new Date(toTimeMillis(startHour, startMinute))));
			// The end may have to follow a new start.
			incrementStartTime(sdf);
		} else if(tag.equals("endPicker")){
			endHour = h;
			endMinute = m;
			DateFormat sdf = new SimpleDateFormat("HH:mm");
			
			// A picked 00:00 end means midnight at the end of the day, kept as hour 24 so
			// validateAndSave accepts it.
			if (endHour == 0 && endMinute == 0) {
				normalizeEndTime();
				endTimeButton.setText("24:00");
			} else {
				endTimeButton.setText(sdf.format(new Date(toTimeMillis(endHour, endMinute))));
			}
		}
	}

	/**
	 * Only a positive answer on the yesno dialog writes: overlapped days get their merged lists
	 * and other chosen days the new range, the same as saveSchedules without a dialog. The
	 * negative button only closes the dialog.
	 */
	@Override
	public void onDialogButtonClick(String tag, Dialog dialog, int which) {
		if (which != DialogInterface.BUTTON_NEGATIVE) {
			if (which == DialogInterface.BUTTON_POSITIVE && tag.equals("yesno")) {
				for (int i = 0; i < 7; i++) {
					if (dayFlags[i] == 1) {
						if (overlap[i]) {
							int day = i + 1;
							ScheduleUtils.resetList(day);
							ArrayList<Schedule> list = null;
							
							switch (day) {
							case 1:
								list = monSchedules;
								break;
							case 2:
								list = tueSchedules;
								break;
							case 3:
								list = wedSchedules;
								break;
							case 4:
								list = thuSchedules;
								break;
							case 5:
								list = friSchedules;
								break;
							case 7:
								list = sunSchedules;
								break;
							default:
								list = satSchedules;
								break;
							}
							
							for (int j = 0; j < list.size(); j++) {
								ScheduleUtils.addEntry(day, list.get(j));
							}
							
							ScheduleUtils.flushList(day);
						} else {
							int day = i + 1;
							int count = ScheduleUtils.getList(day).size();
							long startTime = toTimeMillis(startHour, startMinute);
							long endTime = toTimeMillis(endHour, endMinute);
							Schedule newSchedule = new Schedule(startTime, endTime,
									enabled);
							ScheduleUtils.addEntry(day, newSchedule);
							ScheduleUtils.flushList(day);
							
							if (count == 0) {
								ScheduleUtils.setFlag(day, true);
							}
						}
					}
				}
				
				sendScheduleUpdate();
				dialog.cancel();
			}
		} else {
			tag.equals("yesno");
			dialog.cancel();
		}
	}

	@Override
	public void onDialogShow(String arg0, Dialog arg1) {
		
	}

	/**
	 * Needs a non-null schedule, which the constructor guarantees.
	 */
	public void loadTimeFields() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(schedule.getStartTime());
		startPickerHour = calendar.get(Calendar.HOUR_OF_DAY);
		startPickerMinute = calendar.get(Calendar.MINUTE);
		calendar.setTimeInMillis(schedule.getEndTime());
		endPickerHour = calendar.get(Calendar.HOUR_OF_DAY);
		endPickerMinute = calendar.get(Calendar.MINUTE);
	}

	/**
	 * Counts all eight buttons; the every-day toggle is only on together with all seven days. Then
	 * the end must be strictly after the start: 10:30 to 10:30 and 11:00 to 10:00 are rejected
	 * with a dialog, while 22:00 to 24:00 passes because the end hour is 24.
	 */
	public void validateAndSave() {
		int dayCount = countCheckedDays(this.dayCount, false);
		
		// check :: choose at least one day
		if (dayCount == 0) {
			DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.failed_no_schedule_choose, host.getFragmentManager());
			return;
		}
		
		// check :: endTime > startTime
		if (startHour > endHour) {
			DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.failed_setup_schedule, host.getFragmentManager());
		} else if (startHour == endHour) {
			if (startMinute >= endMinute) {
				DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.failed_setup_schedule, host.getFragmentManager());
			} else {
				// Saves without the merge dialog, so overlaps are merged at once.
				applySchedule(false);
			}
		} else {
			applySchedule(false);
		}
	}
	
	/**
	 * Millisecond times for today's date from the current fields; an end of 24:00 gives midnight
	 * at the start of the next day.
	 */
	public long getStartTime(){
		return toTimeMillis(startHour, startMinute);
	}
	
	public long getEndTime(){
		return toTimeMillis(endHour, endMinute);
	}
	
	public int getDay(){
		return day;
	}

	/**
	 * Restores each chosen day from the entries it held before the save, as recorded in the
	 * overlap lists by buildDaySchedules.
	 */
	public void setScheduleFailed() {
		for (int i = 0; i < 7; i++) {
			if (dayFlags[i] == 1) {
				int day = i + 1;
				ScheduleUtils.resetList(day);
				ArrayList<Schedule> list = null;
				
				switch (day) {
				case 1:
					list = monOverlaps;
					break;
				case 2:
					list = tueOverlaps;
					break;
				case 3:
					list = wedOverlaps;
					break;
				case 4:
					list = thuOverlaps;
					break;
				case 5:
					list = friOverlaps;
					break;
				case 7:
					list = sunOverlaps;
					break;
				default:
					list = satOverlaps;
					break;
				}
				
				for (int j = 0; j < list.size(); j++) {
					ScheduleUtils.addEntry(day, list.get(j));
				}
				// In edit mode the entry was changed in place before the lists were built, so it
				// gets its times from before the edit back.
				if (mode == 1 && day == this.day) {
					ScheduleUtils.replaceEntry(day, originalSchedule, this.schedule);
				}
				
				ScheduleUtils.flushList(day);
			}
		}
	}
}
