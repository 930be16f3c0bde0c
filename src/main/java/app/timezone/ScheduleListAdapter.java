/*
 * Shows schedules as rows with a start and end time, in one of two modes read from
 * ScheduleSettingPage.getListMode(). In mode 1 each row has a delete button that slides the row
 * sideways to reveal a confirm-delete area; otherwise each row has an on/off button. Each row
 * index has a SwipeItemHolder that keeps the row view and whether it is slid open; getView rebinds
 * it to each new view, and the touch handlers use findOpenItemPosition and closeOpenItems so that
 * a tap first closes any open row. Deleting and toggling change the lists through ScheduleUtils
 * and then send the schedule payload as job 12 through the CgiJobManager.
 */
package app.timezone;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.TextView;

import app.base.adapter.BaseListAdapter;
import app.cgi.CgiJobManager;
import app.cgi.ScheduleUtils;
import app.cgi.ViewHelper;
import app.state.DeviceState;
import app.state.Schedule;

import com.garmetra.edilife.R;
import com.garmetra.edilife.smartplug.page.ScheduleSettingPage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Adapter for a list of schedules. In edit mode each item can be swiped to
 * reveal a delete action; otherwise each item has an on/off toggle.
 */
public class ScheduleListAdapter extends BaseListAdapter<Schedule> {
	/**
	 * One holder per row index, filled by getView or resetItemHolders and scanned by
	 * findOpenItemPosition and closeOpenItems.
	 */
	private ArrayList<SwipeItemHolder> itemHolders = new ArrayList<SwipeItemHolder>();
	private LayoutInflater inflater;
	private ArrayList<Schedule> schedules;
	/**
	 * Read only by getView, where it decides whether active rows get the normal colors or stay
	 * grayed.
	 */
	private boolean editMode;
	/**
	 * Identifies the list for ScheduleUtils.removeEntry and flushList.
	 */
	private int listId;
	private Context context;
	private CgiJobManager store;



	// size and position of the confirm-delete view, measured on layout
	private int swipeWidth = -1;
	/**
	 * Both stay -1 until a confirm-delete view has a non-zero size; the animate methods compare
	 * the row position against them to skip a slide that is already done.
	 */
	private int swipeLeft = -1;


	private float touchTop, touchBottom;
	/**
	 * May be null; each call site checks it first.
	 */
	private OnScheduleChangeListener listener;

	public ScheduleListAdapter(
		Context _context,
		ArrayList<Schedule> infoList,
		int _listId,
		CgiJobManager _store
	) {
		this.context = _context;
		this.schedules = infoList;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.listId = _listId;
		this.store = _store;
		// Each schedule is also handed to the base class, but getCount and getItem read the
		// schedules list directly.
		for(int i=0;i<this.schedules.size();i++) {
			this.addItem(this.schedules.get(i));
		}
	}

	private static int getSwipeWidth(ScheduleListAdapter adapter) {
		return adapter.swipeWidth;
	}

	private static int getSwipeLeft(ScheduleListAdapter adapter) {
		return adapter.swipeLeft;
	}

	private static void setSwipeWidth(ScheduleListAdapter adapter, int swipeWidth) {
		adapter.swipeWidth = swipeWidth;
	}

	private static void setSwipeLeft(ScheduleListAdapter adapter, int swipeLeft) {
		adapter.swipeLeft = swipeLeft;
	}

	/**
	 * On ACTION_DOWN it consumes the touch: if a row is open it only closes it, otherwise it sends
	 * the next target and records the schedule in DeviceState. Other actions return false.
	 */
	private boolean handleItemDown(Schedule schedule, View itemView, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (findOpenItemPosition() >= 0) {
				closeOpenItems();
			} else  {
				// The row is disabled while navigating and enabled again right after.
				itemView.setEnabled(false);
				closeOpenItems();
				ViewHelper.sendNextTarget(context, 1);
				DeviceState.getInstance().currentSchedule = schedule;
				itemView.setEnabled(true);
			}
			return true;
		}
		return false;
	}

	/**
	 * On ACTION_UP it first closes any open row, then toggles this row unless it was the one open,
	 * so a second tap on an open row only closes it.
	 */
	private boolean handleDeleteTouchUp(int position, View confirmDeleteView,
										View deleteScheduleView, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			SwipeItemHolder holder;
			int openItemPosition = findOpenItemPosition();
			if (openItemPosition >= 0) {
				closeOpenItems();
			}
			// Example: row 2 is open and row 3's delete button is released, so 2 differs from 3;
			// row 2 is closed and row 3 is slid. Releasing on row 2 instead closes it and nothing
			// more.
			if (openItemPosition != position) {
				try {
					holder = itemHolders.get(position);
					if (!holder.isOpen()) {
						touchBottom = confirmDeleteView.getBottom();
						touchTop = confirmDeleteView.getTop();
					}
					// The toggle runs later on the holder's handler, not during this call.
					holder.startSettle();
				} catch (IndexOutOfBoundsException e) {
				} catch (NullPointerException e) {

				}
			}
		}
		// Returns false for every action, so the touch is not consumed here.
		return false;
	}

	/**
	 * Removes the schedule and flushes the list, tells the listener, and only then builds and
	 * sends the payload, the same way toggleScheduleOnOff sends its change.
	 */
	private void onConfirmDelete(Schedule schedule, View confirmDeleteView) {
		this.saveSchedule(schedule);
		if (this.listener != null) {
			this.listener.onScheduleDeleted(schedule);
		}
		Object payload = ScheduleUtils.buildSchedulePayload();
		String jobPayload = this.store.buildSetCommand(payload);
		this.store.runJob(12, jobPayload, 0);
	}

	/**
	 * Disables the button while the change is made and sent, then enables it again.
	 */
	private void toggleScheduleOnOff(int position, View view) {
		view.setEnabled(false);
		((ImageButton) view).setImageResource(R.drawable.m_onoff);

		// position is the row from getView, an index into the adapter's schedules.
		Schedule schedule = this.schedules.get(position);

		boolean isScheduleActive = schedule.isActive();

		// The listener receives the state from before the flip.
		if (this.listener != null) {
			this.listener.onScheduleToggled(schedule, isScheduleActive);
		}

		schedule.setActive(!isScheduleActive);
		ScheduleUtils.flushList(this.listId);

		Object payload = ScheduleUtils.buildSchedulePayload();
		String jobPayload = this.store.buildSetCommand(payload);
		this.store.runJob(12, jobPayload, 0);
		view.setEnabled(true);
	}

	/**
	 * Removal comes before the flush.
	 */
	private void saveSchedule(Schedule schedule) {
		ScheduleUtils.removeEntry(this.listId, schedule);
		ScheduleUtils.flushList(this.listId);
	}

	@Override
	public int getCount() {
		return this.schedules.size();
	}

	/**
	 * hasStableIds reports true while the id comes from the base class.
	 */
	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = null;
		SwipeItemHolder itemHolder = null;
		// Reuse the swipe holder of this position if there is one
		if (position < itemHolders.size()) {
			try {
				itemHolder = itemHolders.get(position);
                view = itemHolder.getItemView();
				view = inflater.inflate(R.layout.sp_schedule_setting_list_content, null);
			} catch (IndexOutOfBoundsException e) {

			}
		} else {
			view = inflater.inflate(R.layout.sp_schedule_setting_list_content, null);
		}

		Schedule s = this.schedules.get(position);
		long startTime = s.getStartTime();
		long endTime = s.getEndTime();
		boolean isScheduleActive = s.isActive();

		final View deleteScheduleLayout = view.findViewById(R.id.sp_schedule_setting_list_content_schedule_settings);
		final View confirmDeleteLayout = view.findViewById(R.id.sp_schedule_setting_list_content_confirm_delete_schedule);
		final ImageButton scheduleOnOff = (ImageButton) view.findViewById(R.id.sp_schedule_setting_list_content_schedule_onoff);
		final ImageButton deleteSchedule = (ImageButton) view.findViewById(R.id.sp_schedule_setting_list_content_delete_schedule);
		TextView startTimeLabel = (TextView) view.findViewById(R.id.sp_schedule_setting_list_content_schedule_start);
		TextView endTimeLabel = (TextView) view.findViewById(R.id.sp_schedule_setting_list_content_schedule_end);

		// List mode 1: items can be swiped to delete
		if (ScheduleSettingPage.getListMode() == 1) {
			view.setEnabled(true);
			confirmDeleteLayout.setVisibility(View.VISIBLE);
			deleteSchedule.setVisibility(View.VISIBLE);
			deleteSchedule.setEnabled(true);
			deleteScheduleLayout.setVisibility(View.VISIBLE);
			scheduleOnOff.setVisibility(View.GONE);
			scheduleOnOff.setEnabled(false);
		}
		else {
			view.setEnabled(false);
			deleteScheduleLayout.setVisibility(View.GONE);
			confirmDeleteLayout.setVisibility(View.GONE);
			deleteSchedule.setVisibility(View.GONE);
			deleteSchedule.setEnabled(false);
			scheduleOnOff.setVisibility(View.VISIBLE);
			scheduleOnOff.setEnabled(true);
		}

		String startLabelText = context.getString(R.string.sp_start_time) + " ";
		String endLabelText = context.getString(R.string.sp_end_time) + " ";
		// SimpleDateFormat and Calendar.getInstance both use the default time zone, so the
		// midnight test matches the text that would be printed.
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		// Output the start and end time of the item
		startTimeLabel.setText(startLabelText + formatter.format(new Date(startTime)));
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(endTime);
		// An end time at midnight is shown as 24:00
		if (calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0) {
			endTimeLabel.setText(endLabelText + "24:00");
		}
		else {
			endTimeLabel.setText(endLabelText + formatter.format(new Date(endTime)));
		}
		if (ScheduleSettingPage.getListMode() == 1) {
			deleteScheduleLayout.setOnTouchListener(
				(v, event) -> this.handleItemDown(s, v, event)
			);
			// Records the size and position of the confirm-delete view once it has been laid out.
			// Each row bound in mode 1 adds a listener, and the latest measurement overwrites the
			// shared fields.
			confirmDeleteLayout.getViewTreeObserver()
				.addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Before layout the size is zero, so the listener waits for a later pass.
						if (confirmDeleteLayout.getWidth() == 0 || confirmDeleteLayout.getHeight() == 0) {
							return;
						}
						setSwipeWidth(ScheduleListAdapter.this, confirmDeleteLayout.getWidth());
						setSwipeLeft(ScheduleListAdapter.this, confirmDeleteLayout.getLeft());
						// Removes itself so that each registration records only once.
						confirmDeleteLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				}
			);
			deleteSchedule.setOnTouchListener(
				(v, event) -> this.handleDeleteTouchUp(position, confirmDeleteLayout, v, event)
			);
			confirmDeleteLayout.setOnClickListener(
				(v) -> this.onConfirmDelete(s, v)
			);
		}
		else {
			if (isScheduleActive) {
				scheduleOnOff.setImageResource(R.drawable.m_on);
			}
			else {
				scheduleOnOff.setImageResource(R.drawable.m_off);
			}
			scheduleOnOff.setOnClickListener(
				(v) -> this.toggleScheduleOnOff(position, v)
			);
		}

		// Normal colors only when the schedule is active and edit mode is on; every other case,
		// including all rows outside edit mode, is grayed.
		if (isScheduleActive && this.editMode) {
			view.setBackgroundColor(this.context.getResources().getColor(R.color.item_bg));
			deleteScheduleLayout.setBackgroundColor(this.context.getResources().getColor(R.color.item_bg));
			startTimeLabel.setTextColor(Color.BLACK);
			endTimeLabel.setTextColor(Color.BLACK);
		}
		else {
			view.setBackgroundColor(this.context.getResources().getColor(R.color.my_gray_75));
			deleteScheduleLayout.setBackgroundColor(this.context.getResources().getColor(R.color.my_gray_75));
			startTimeLabel.setTextColor(this.context.getResources().getColor(R.color.my_gray));
			endTimeLabel.setTextColor(this.context.getResources().getColor(R.color.my_gray));
		}
		// Keep the swipe holder of this position bound to the new view
		try {
			if (itemHolder != null) {
				itemHolder.setItemView(view);
				itemHolders.set(position, itemHolder);
			}
			else {
				itemHolders.set(position, new SwipeItemHolder(view, false));
			}
		}
		catch (IndexOutOfBoundsException e) {
			// set throws when position equals the list size, and add then appends. For example,
			// with size 3 and position 3 the new holder lands at index 3. add lands at index
			// position only in that case.
			itemHolders.add(new SwipeItemHolder(view, false));
		}

		return view;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	public void exitEditMode() {
		this.editMode = false;
	}

	public void enterEditMode() {
		this.editMode = true;
	}

	/**
	 * Starts one closed holder with no view for each schedule; toggleSwipe ignores such holders
	 * until getView attaches a view.
	 */
	public void resetItemHolders() {
		itemHolders.clear();
		if(schedules == null)
			return;
		for(int i = 0;i < schedules.size();i ++)
			itemHolders.add(new SwipeItemHolder(null,false));
	}

	/**
	 * Starts a settle for each open holder and returns whether there was one. The open flags
	 * change later, when the posted task runs.
	 */
	public boolean closeOpenItems() {
		boolean isSettle = false;
		if(itemHolders == null) return isSettle ;
		for (int i = 0; i < itemHolders.size(); i++) {
			SwipeItemHolder holder = itemHolders.get(i);
			if (holder.isOpen()) {
				holder.startSettle();
				isSettle = true;
			}
		}
		return isSettle;
	}


	@Override
	public Schedule getItem(int position) {
		return this.schedules.get(position);
	}

	/**
	 * Returns the first index whose holder is open, or -1.
	 */
	public int findOpenItemPosition() {
		if (this.itemHolders == null) {
			return -1;
		}
		for (int i = 0; i < this.itemHolders.size(); i++) {
			SwipeItemHolder holder = this.itemHolders.get(i);
			if (holder.isOpen()) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Slides one row by its width minus one pixel, using a TranslateAnimation and then a real
	 * layout call that keeps the new position.
	 */
	private class SwipeItemHolder {
		private View itemView;
		private boolean open;
		private boolean animating;
		private int retryCount;


		public Handler handler;
		public SwipeItemHolder(View itemView, boolean open) {
			// The no-argument Handler binds to the looper of the thread that builds the holder, so
			// settleTask runs on that thread.
			this.handler = new Handler();
			this.itemView = itemView;
			this.open = open;
		}

		// Waits for a running animation (up to 5 retries) before toggling
		private Runnable settleTask = new Runnable() {
			// While an animation is running it re-posts itself every 300 ms. retryCount goes 0 to
			// 6 across six re-posts, about 1.8 s in all, and the seventh run returns without
			// toggling.
			@Override
			public void run() {
				if (retryCount > 5) {
					return;
				}
				if (animating) {
					handler.postDelayed(this, 300);
					retryCount++;
				}
				else {
					toggleSwipe();
				}
			}
		};


		/**
		 * When open is true it slides the row back with animateOpen and clears the flag; otherwise
		 * animateClose slides it out and sets the flag. Rows with no view are skipped.
		 */
		private void toggleSwipe() {
			if (itemView == null) {
				return;
			}
			View swipeItemView = itemView.findViewById(R.id.sp_schedule_setting_list_content_schedule_settings);
			View deleteView = itemView.findViewById(R.id.sp_schedule_setting_list_content_confirm_delete_schedule);
			if (open) {
				animateOpen(swipeItemView, deleteView);
				open = false;
			}
			else {
				animateClose(swipeItemView, deleteView);
				open = true;
			}
		}

		/**
		 * Example: with width 400 and the row at left 399, it animates 399 px left and then lays
		 * the row out from 0 to 400.
		 */
		private void animateOpen(final View swipeItemView, final View deleteView) {
			final int left = swipeItemView.getLeft();
			// The row already sits at the measured left edge, so no slide is made.
			if (left == getSwipeLeft(ScheduleListAdapter.this)) {
				return;
			}
			animating = true;
			TranslateAnimation anim = new TranslateAnimation(0, -swipeItemView.getWidth() + 1, 0, 0);
			anim.setDuration(200);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// If the row moved after the animation was built, it jumps straight to the
					// final layout.
					if (swipeItemView.getLeft() != left) {
						int top = swipeItemView.getTop();
						int width = swipeItemView.getWidth();
						int height = swipeItemView.getHeight();
						swipeItemView.clearAnimation();
						swipeItemView.layout(left - width + 1, top, left + 1, top + height);
						deleteView.setEnabled(false);
						swipeItemView.setEnabled(true);
						viewOf(SwipeItemHolder.this).invalidate();
						animating = false;
					}
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					int top = swipeItemView.getTop();
					int width = swipeItemView.getWidth();
					int height = swipeItemView.getHeight();
					// clearAnimation comes before layout, because the translation only moves the
					// drawing, and leaving it in place would add the offset a second time.
					swipeItemView.clearAnimation();
					swipeItemView.layout(left - width + 1, top, left + 1, top + height);
					deleteView.setEnabled(false);
					swipeItemView.setEnabled(true);
					viewOf(SwipeItemHolder.this).invalidate();
					animating = false;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			swipeItemView.startAnimation(anim);
		}

		private void animateClose(final View swipeItemView, final View deleteView) {
			final int left = swipeItemView.getLeft();
			// Example: with swipeLeft 0 and swipeWidth 400 the target is 399, the left edge a
			// slide from 0 reaches, so nothing is done.
			if (swipeItemView.getLeft() == (getSwipeLeft(ScheduleListAdapter.this) + getSwipeWidth(ScheduleListAdapter.this) - 1)) {
				return;
			}
			animating = true;
			TranslateAnimation anim = new TranslateAnimation(0, swipeItemView.getWidth() - 1, 0, 0);
			anim.setDuration(200);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					if (swipeItemView.getLeft() != left) {
						int top = swipeItemView.getTop();
						int width = swipeItemView.getWidth();
						int height = swipeItemView.getHeight();
						swipeItemView.clearAnimation();
						// Example: with left 0 and width 400 the row is laid out from 399 to 799,
						// and the confirm-delete view is enabled.
						swipeItemView.layout(left + width - 1, top, left + (width * 2) - 1, top + height);
						swipeItemView.setEnabled(false);
						deleteView.setEnabled(true);
						viewOf(SwipeItemHolder.this).invalidate();
						animating = false;
					}
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					int top = swipeItemView.getTop();
					int width = swipeItemView.getWidth();
					int height = swipeItemView.getHeight();
					swipeItemView.clearAnimation();
					swipeItemView.layout(left + width - 1, top, left + (width * 2) - 1, top + height);
					swipeItemView.setEnabled(false);
					deleteView.setEnabled(true);
					viewOf(SwipeItemHolder.this).invalidate();
					animating = false;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			swipeItemView.startAnimation(anim);
		}

		/**
		 * Resets the retry budget so each settle gets the full set of retries.
		 */
		public void startSettle() {
			retryCount = 0;
			handler.post(settleTask);
		}

		private View viewOf(SwipeItemHolder holder) {
			return holder.itemView;
		}

		public View getItemView() {
			return itemView;
		}

		public boolean isOpen() {
			return open;
		}

		public void setItemView(View itemView) {
			this.itemView = itemView;
		}
	}

	public void setListener(OnScheduleChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * onScheduleToggled gets the state from before the toggle; onScheduleDeleted is called after
	 * the removal and before the payload is sent.
	 */
	public interface OnScheduleChangeListener {
		void onScheduleToggled(Schedule schedule, boolean wasActive);
		void onScheduleDeleted(Schedule schedule);
	}
}
