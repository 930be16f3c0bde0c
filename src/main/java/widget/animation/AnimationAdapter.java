/*
 * List adapter decorator that builds each row through the wrapped adapter and then animates it in.
 * When it wraps another AnimationAdapter, it disables the inner one. It then collects the inner
 * adapter's animators itself, so only the outermost layer runs the combined animation.
 * setListViewWrapper must be called before getView: it creates the AnimationHelper, and getView
 * throws IllegalStateException without a wrapper. The helper decides which positions animate and
 * with what delay.
 */
package widget.animation;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nhaarman.listviewanimations.BaseAdapterDecorator;
import com.nhaarman.listviewanimations.util.AnimatorUtil;
import com.nhaarman.listviewanimations.util.ListViewWrapper;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

/**
 * This decorator class adds animations to all {@link BaseAdapter} views.
 */
public abstract class AnimationAdapter extends BaseAdapterDecorator {

	@Nullable private AnimationHelper animator;
	private boolean mShouldAnimate = true;
	private int mLastPosition = -1;
	private boolean enabled = true;

	protected AnimationAdapter(@NonNull final BaseAdapter baseAdapter) {
		super(baseAdapter);

		// The inner adapter's getView then skips animation, and its animators are merged into this
		// adapter's set in animateItem.
		if ( baseAdapter instanceof AnimationAdapter ) {
			((AnimationAdapter) baseAdapter).disable();
		}
	}

	private void animateItem(final int position, @NonNull View view, @NonNull ViewGroup parent) {
		// keep re-animating only while the same position is requested again
		if ( mShouldAnimate && mLastPosition != -1 ) {
			// Once this turns false it stays false, because the check needs it true. For example,
			// positions 0, 0, 0 keep re-animating, and the first different position ends that.
			mShouldAnimate = mLastPosition==position;
		}

		if ( mShouldAnimate ) {
			this.mLastPosition = position;
			// Setting the helper's last position to -1 makes position <= lastPosition false, so
			// the helper animates this position again.
			animator.setLastPosition(-1);
		}
		Animator[] animator1;
		if ( getDecoratedBaseAdapter() instanceof AnimationAdapter ) {
			animator1 = ((AnimationAdapter) getDecoratedBaseAdapter()).getAnimators(parent, view);
		} else {
			animator1 = new Animator[0]; //no inner AnimationAdapters
		}
		// Order is the inner adapter's animators, then this adapter's, then a fade of alpha from 0
		// to 1.
		Animator[] concat = AnimatorUtil.concatAnimators(animator1, getAnimators(parent, view), ObjectAnimator.ofFloat(view, "alpha", 0f, 1f));
		animator.animateItem(position, view, concat);
	}

	/**
	 * Disables this {@link AnimationAdapter}.
	 */
	private void disable() {
		enabled = false;
	}

	@Override
	public void setListViewWrapper(@NonNull ListViewWrapper adapterView) {
		super.setListViewWrapper(adapterView);
		animator = new AnimationHelper(adapterView);
	}

	@NonNull
	@Override
	public final View getView(final int position, @Nullable final View convertView,
							  @NonNull final ViewGroup parent) {
		if ( enabled ) {
			if ( getListViewWrapper() == null ) {
				throw new IllegalStateException("Call setAbsListView() on this AnimationAdapter first!");
			}
			if ( convertView!=null ) {
				// A recycled view may still carry a pending animation from its old position; the
				// helper tracks animations by view hash, so it is cancelled before reuse.
				animator.cancelAnimation(convertView);
			}
		}
		final View view = super.getView(position, convertView, parent);
		if ( enabled ) {
			animateItem(position, view, parent);
		}
		return view;
	}

	@NonNull
	public abstract Animator[] getAnimators(@NonNull ViewGroup parent, @NonNull View view);

	@Nullable
	public AnimationHelper getAnimator() {
		return animator;
	}
}
