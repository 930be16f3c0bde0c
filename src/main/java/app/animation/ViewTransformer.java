/*
 * Keeps alpha, rotation, scale, pivot and translation for one view and writes them into the view's
 * drawing on each call to applyTransformation. Each geometry setter follows a fixed order:
 * updateBounds records the current on-screen rectangle, then the field changes, then
 * invalidateBounds computes the new rectangle and invalidates the union of old and new in the
 * parent, so both the vacated area and the newly covered area are redrawn. applyMatrix is shared
 * by drawing and by bounds computation, so invalidated areas match what is drawn. Scroll and X/Y
 * accessors work on the view's own scroll offset and left/top position.
 */
package app.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Applies alpha, rotation, scale, pivot and translation to a view through a
 * zero-length, fill-after {@link Animation} set on that view.
 * <p>
 * Obtain the instance for a view with {@link #getFor(View)}.
 */
public final class ViewTransformer extends Animation {
	/**
	 * Parses the string SDK level and is true on API levels below 11.
	 */
	public final static boolean LEGACY_SDK = Integer.valueOf(Build.VERSION.SDK) < 11;

	/**
	 * Holds one transformer per view. Keys are weak and each value reaches its view only through
	 * viewRef, so an entry does not keep its view alive.
	 */
	private final static WeakHashMap<View, ViewTransformer> animators = new WeakHashMap<View, ViewTransformer>();

	/**
	 * Reused for 3D rotation. applyMatrix wraps each use in save and restore, so the camera
	 * returns to its prior state between calls.
	 */
	private final Camera camera = new Camera();
	private float alpha = 1;
	private float scaleX = 1;
	private float scaleY = 1;
	private float pivotX;
	private float pivotY;
	private float rotationZ;
	private float rotationX;
	private float rotationY;
	private float translationX;
	private float translationY;

	/**
	 * Set by either pivot setter and never cleared. After that, the coordinate that was not set is
	 * 0 rather than the centre; for example, calling only setPivotX(10) gives pivot (10, 0).
	 */
	private boolean pivotEnabled;

	/**
	 * Held weakly, so every method checks for null and then does nothing or returns 0 once the
	 * view is collected.
	 */
	private final WeakReference<View> viewRef;
	/**
	 * Rectangle in parent coordinates from before the latest change, filled by updateBounds and
	 * merged into the invalidated area.
	 */
	private final RectF bounds = new RectF();
	private final RectF tempBounds = new RectF();
	/**
	 * Scratch matrix for computeBounds, kept separate from the matrix the Transformation carries
	 * while drawing.
	 */
	private final Matrix matrix = new Matrix();

	/**
	 * Zero duration with fill-after keeps the transformation applied after the animation ends. The
	 * constructor is private so that callers go through getFor.
	 */
	private ViewTransformer(View view) {
		setDuration(0);
		setFillAfter(true);
		view.setAnimation(this);
		viewRef = new WeakReference<View>(view);
	}

	/**
	 * Equal values return early to avoid redundant invalidation. updateBounds must run before the
	 * field changes so that the old rectangle is captured.
	 */
	public void setScaleY(float scaleY) {
		if (this.scaleY != scaleY) {
			updateBounds();
			this.scaleY = scaleY;
			invalidateBounds();
		}
	}

	/**
	 * The scroll offset is not stored here; it is applied directly to the view, and the other axis
	 * is kept.
	 */
	public void setScrollX(int value) {
		View view = viewRef.get();
		if (view != null)
			view.scrollTo(value, view.getScrollY());
	}

	public void setScrollY(int value) {
		View view = viewRef.get();
		if (view != null)
			view.scrollTo(view.getScrollX(), value);
	}

	public void setTranslationX(float translationX) {
		if (this.translationX != translationX) {
			updateBounds();
			this.translationX = translationX;
			invalidateBounds();
		}
	}

	public void setTranslationY(float translationY) {
		if (this.translationY != translationY) {
			updateBounds();
			this.translationY = translationY;
			invalidateBounds();
		}
	}

	/**
	 * Stored as translation from the layout position; for example, left 100 and x 150 give
	 * translationX 50, and getX reverses this.
	 */
	public void setX(float x) {
		View view = viewRef.get();
		if (view != null)
			setTranslationX(x - view.getLeft());
	}

	public void setY(float y) {
		View view = viewRef.get();
		if (view != null)
			setTranslationY(y - view.getTop());
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation transformation) {
		View view = viewRef.get();
		if (view != null) {
			transformation.setAlpha(alpha);
			applyMatrix(transformation.getMatrix(), view);
		}
	}

	public float getAlpha() {
		return alpha;
	}

	public float getPivotX() {
		return pivotX;
	}

	public float getPivotY() {
		return pivotY;
	}

	public float getRotationZ() {
		return rotationZ;
	}

	public float getRotationX() {
		return rotationX;
	}

	public float getRotationY() {
		return rotationY;
	}

	public float getScaleX() {
		return scaleX;
	}

	public float getScaleY() {
		return scaleY;
	}

	public int getScrollX() {
		View view = viewRef.get();
		return view == null ? 0 : view.getScrollX();
	}

	public int getScrollY() {
		View view = viewRef.get();
		return view == null ? 0 : view.getScrollY();
	}

	public float getTranslationX() {
		return translationX;
	}

	public float getTranslationY() {
		return translationY;
	}

	public float getX() {
		View view = viewRef.get();
		return view == null ? 0 : view.getLeft() + translationX;
	}

	public float getY() {
		View view = viewRef.get();
		return view == null ? 0 : view.getTop() + translationY;
	}

	/**
	 * A fresh instance with default state replaces the cached one when the view's current
	 * animation is no longer that instance, for example after the view's animation was cleared or
	 * replaced.
	 */
	public static ViewTransformer getFor(View view) {
		ViewTransformer animator = animators.get(view);
		if (animator == null || animator != view.getAnimation()) {
			animator = new ViewTransformer(view);
			animators.put(view, animator);
		}
		return animator;
	}

	/**
	 * Rotates about the pivot, then scales, then translates, with the pivot defaulting to the view
	 * centre. When any rotation is set, the camera matrix overwrites the target; otherwise the
	 * steps compose onto the target's existing contents.
	 */
	private void applyMatrix(Matrix matrix, View view) {
		float viewWidth = view.getWidth();
		float viewHeight = view.getHeight();
		float px = pivotEnabled ? pivotX : viewWidth / 2f;
		float py = pivotEnabled ? pivotY : viewHeight / 2f;
		float rx = rotationX;
		float ry = rotationY;
		float rz = rotationZ;
		if (rx != 0f || ry != 0f || rz != 0f) {
			Camera camera = this.camera;
			camera.save();
			camera.rotateX(rx);
			camera.rotateY(ry);
			camera.rotateZ(-rz);
			camera.getMatrix(matrix);
			camera.restore();
			// Moving the pivot to the origin before rotating and back afterwards makes the
			// rotation turn about (px, py).
			matrix.preTranslate(-px, -py);
			matrix.postTranslate(px, py);
		}
		float sx = scaleX;
		float sy = scaleY;
		if (sx != 1f || sy != 1f) {
			matrix.postScale(sx, sy);
			// postScale scales about the origin, so shifting by -px*(sx-1) keeps the pivot fixed.
			// For example, with width 200, pivot 100 and sx 2 the shift is -100, and x 100 still
			// maps to 100.
			matrix.postTranslate(-(px / viewWidth) * (sx * viewWidth - viewWidth), -(py / viewHeight) * (sy * viewHeight - viewHeight));
		}
		matrix.postTranslate(translationX, translationY);
	}

	/**
	 * Maps the untransformed rectangle through the drawing matrix and offsets it by left/top to
	 * get parent coordinates. The swaps keep left not greater than right and top not greater than
	 * bottom.
	 */
	private void computeBounds(RectF bounds, View view) {
		bounds.set(0, 0, view.getWidth(), view.getHeight());
		Matrix matrix = this.matrix;
		matrix.reset();
		applyMatrix(matrix, view);
		matrix.mapRect(bounds);
		bounds.offset(view.getLeft(), view.getTop());
		if (bounds.right < bounds.left) {
			float temp = bounds.right;
			bounds.right = bounds.left;
			bounds.left = temp;
		}
		if (bounds.bottom < bounds.top) {
			float temp = bounds.top;
			bounds.top = bounds.bottom;
			bounds.bottom = temp;
		}
	}

	/**
	 * Rounds outward with floor and ceil so that partially covered pixels are included. Nothing
	 * happens when the view has no parent.
	 */
	private void invalidateBounds() {
		View view = viewRef.get();
		if (view != null && view.getParent() != null) {
			RectF tempBounds = this.tempBounds;
			computeBounds(tempBounds, view);
			tempBounds.union(bounds);
			((View) view.getParent()).invalidate((int) Math.floor(tempBounds.left), (int) Math.floor(tempBounds.top), (int) Math.ceil(tempBounds.right),
					(int) Math.ceil(tempBounds.bottom));
		}
	}

	/**
	 * Alpha does not move the view, so only the view itself is invalidated.
	 */
	public void setAlpha(float alpha) {
		if (this.alpha != alpha) {
			this.alpha = alpha;
			View view = viewRef.get();
			if (view != null)
				view.invalidate();
		}
	}

	/**
	 * The !pivotEnabled test lets a first call switch away from the centre pivot even when the
	 * value equals the stored 0.
	 */
	public void setPivotX(float pivotX) {
		if (!pivotEnabled || this.pivotX != pivotX) {
			updateBounds();
			pivotEnabled = true;
			this.pivotX = pivotX;
			invalidateBounds();
		}
	}

	public void setPivotY(float pivotY) {
		if (!pivotEnabled || this.pivotY != pivotY) {
			updateBounds();
			pivotEnabled = true;
			this.pivotY = pivotY;
			invalidateBounds();
		}
	}

	public void setRotationZ(float rotationZ) {
		if (this.rotationZ != rotationZ) {
			updateBounds();
			this.rotationZ = rotationZ;
			invalidateBounds();
		}
	}

	public void setRotationX(float rotationX) {
		if (this.rotationX != rotationX) {
			updateBounds();
			this.rotationX = rotationX;
			invalidateBounds();
		}
	}

	public void setRotationY(float rotationY) {
		if (this.rotationY != rotationY) {
			updateBounds();
			this.rotationY = rotationY;
			invalidateBounds();
		}
	}

	public void setScaleX(float scaleX) {
		if (this.scaleX != scaleX) {
			updateBounds();
			this.scaleX = scaleX;
			invalidateBounds();
		}
	}

	/**
	 * Leaves the previous rectangle unchanged if the view is gone.
	 */
	private void updateBounds() {
		View view = viewRef.get();
		if (view != null)
			computeBounds(bounds, view);
	}
}
