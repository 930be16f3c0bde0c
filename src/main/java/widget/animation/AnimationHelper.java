/*
 * Runs staggered entrance animations for list rows. The first animated position and the time of
 * the first animation are recorded. Each later position beyond the last animated one gets an
 * AnimatorSet whose start delay spaces it after the rows before it. Positions at or below the last
 * animated position are skipped unless AnimationAdapter resets it through setLastPosition. Running
 * sets are stored by view hash so that a recycled view can cancel its animation.
 */
package widget.animation;

import android.annotation.SuppressLint;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.View;
import android.widget.GridView;

import androidx.annotation.NonNull;

import animation.AnimationCompat;
import com.nhaarman.listviewanimations.util.ListViewWrapper;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;

/**
 * Initializes, starts and controls animations for a {@link ListViewWrapper}.
 */
public class AnimationHelper {

	@NonNull private final SparseArray<Animator> mPendingAnimations = new SparseArray<Animator>();
	@NonNull private final ListViewWrapper adapterView;

	private long startTime;
	private int firstPosition;
	private int lastPosition;

	/**
	 * Delays and duration are in milliseconds.
	 */
	private int initialDelay = 150;
	private int itemDelay = 100;
	private int duration = 300;

	private boolean enabled = true;

	public AnimationHelper(@NonNull ListViewWrapper adapterView) {
		this.adapterView = adapterView;
		this.startTime = -1;
		this.firstPosition = -1;
		this.lastPosition = -1;
	}

	private void startAnimation(final int position, @NonNull final View view, @NonNull Animator[] animators) {
		// Set only on the first animation and never reset here, so later on-screen delays are
		// measured from that moment.
		if ( startTime == -1 ) {
			startTime = SystemClock.uptimeMillis();
		}

		// Hide the view until its delayed animation fades it in.
		AnimationCompat.setViewAlpha(view, 0);

		// Create animator
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.playTogether(animators);
		animatorSet.setStartDelay(computeDelay(position));
		animatorSet.setDuration(duration);
		animatorSet.start();

		// Entries are removed only by cancelAnimation.
		mPendingAnimations.put(view.hashCode(), animatorSet);
	}

	@SuppressLint("NewApi")
	private int computeDelay(int position) {
		int delay;

		final int visibleItemCount = adapterView.getLastVisiblePosition()
				- adapterView.getFirstVisiblePosition();
		// Example: with firstPosition 0 and visible positions 0 to 9 (count 9), position 12 gives
		// 11 > 10 and takes the fixed delay, while position 11 gives 10, not greater than 10, and
		// takes the on-screen branch.
		if ( visibleItemCount + 1 < (position - 1) - firstPosition ) {
			// Position lies beyond the visible range: use the fixed item delay
			delay = itemDelay;

			if ( adapterView.getListView() instanceof GridView) {
				int columnCount = ((GridView) adapterView.getListView()).getNumColumns();
				int columnNum = position % columnCount;
				// Adds one item delay per column, e.g. 3 columns: position 12 gets 100 ms and
				// position 13 gets 200 ms.
				delay += itemDelay * columnNum;
			}
		} else {
			int itemDelayOnScreen = (position - firstPosition) * itemDelay;
			// Targets startTime + 150 + position offset, minus time already passed. Position 3
			// requested at startTime gets 150 + 300 = 450 ms; the result is clamped at 0 once that
			// moment has passed.
			delay = Math.max(0, (int) (-SystemClock.uptimeMillis() + startTime + initialDelay + itemDelayOnScreen));
		}

		return delay;
	}

	public void animateItem(final int position, @NonNull final View view, @NonNull Animator[] animators) {
		if ( !enabled ) {
			return;
		}

		// Positions already animated are not animated again while scrolling back.
		final boolean wasAnimated = position <= lastPosition;

		if ( !wasAnimated ) {
			if ( firstPosition == -1 ) {
				firstPosition = position;
			}
			startAnimation(position, view, animators);
			lastPosition = position;
		}
	}

	void cancelAnimation(@NonNull View view) {
		final int viewHash = view.hashCode();
		final Animator animator = mPendingAnimations.get(viewHash);
		if ( animator != null ) {
			animator.cancel();
			mPendingAnimations.remove(viewHash);
		}
	}

	public void setInitialDelay(int initialDelay) {
		this.initialDelay = initialDelay;
	}

	/**
	 * Package-private; AnimationAdapter passes -1 to force the next position to animate again.
	 */
	void setLastPosition(int lastPosition) {
		this.lastPosition = lastPosition;
	}
}
