/*
 * Draws a scrolling picker that shows five rows of strings, with the item at currentIndex drawn
 * larger and in the highlight colour. Each item has a vertical offset in itemOffsets. drag moves
 * the offsets directly through scrollBy, a fling steps them on Handler message 1 every 25 ms, and
 * snapToCurrent animates them on message 2 every 20 ms until the current item reaches its slot.
 * onLayout derives the row size from the view height and, through createBitmaps, builds the text
 * bitmap and an overlay holding the fades, the marker bar and the unit; onDraw depends on those
 * bitmaps. currentIndex changes in wrapIndex after a fling and in settleDrag after a drag,
 * wrapping into the item range.
 */
package com.garmetra.edilife.ipcam.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.garmetra.edilife.R;

public class MyWheelView extends View implements Handler.Callback {

	private final int visibleRows = 5; // number of visible rows
	/**
	 * scrollBy ignores lists that are not longer than this.
	 */
	private final int slotCount = visibleRows + 2;// number of total rows
	/**
	 * Row height; onLayout replaces it with a fifth of the height between the paddings.
	 */
	private float itemSize = 110;
	private int paddingTop = 20;
	private int paddingBottom = 20;
	private int width;
	private int height;
	/**
	 * Starts from the initial itemSize of 110, giving 550. Both bitmap heights come from this
	 * value, and onLayout sets it to the view height.
	 */
	private float windowHeight = visibleRows * itemSize;

	private String unit;

	private int currentIndex;

	private Paint normalTextPaint;
	private Paint selectedTextPaint;

	private Bitmap textBitmap;
	private Bitmap overlayBitmap;

	private Canvas textCanvas;

	/**
	 * Top of each item's row inside textBitmap, indexed like items.
	 */
	private float[] itemOffsets;
	private String[] items = { "", "", "", "", "", "", "" };

	private Handler handler;

	public MyWheelView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Handler(Callback) binds to the constructing thread's Looper, so the fling and snap steps
		// run back on that thread through handleMessage.
		handler = new Handler(this);
		init();
	}

	public MyWheelView(Context context) {
		super(context);

		handler = new Handler(this);
		init();
	}

	private void wrapIndex() {
		if (itemOffsets == null) {
			return;
		}
		int count = itemOffsets.length;
		if (count == 0) {
			return;
		}

		// The index moves by whole rows of the fling distance; for example count 10, itemSize 100,
		// index 2 and distance -450 give 2-5 = -3, which then wraps to 7.
		currentIndex += Math.floor(flingDistance / itemSize);
		if (currentIndex < 0) {
			currentIndex = count - (Math.abs(currentIndex) % count);
		}
		if (currentIndex > count) {
			currentIndex = Math.abs(currentIndex) % count;
		}

		// A negative exact multiple of count, such as -10, first becomes count and is then brought
		// back to 0 here.
		if (currentIndex == count) {
			currentIndex = 0;

		}
	}

	private void init() {
		// The offsets start at zero and stay overlapped until setCurrentItem spaces them out.
		itemOffsets = new float[items.length];

		normalTextPaint = new Paint();
		normalTextPaint.setColor(Color.parseColor("#cccccc"));
		normalTextPaint.setAntiAlias(true);

		selectedTextPaint = new Paint();
		selectedTextPaint.setColor(Color.parseColor("#6cb3fc"));

		selectedTextPaint.setAntiAlias(true);
		currentIndex = 0;

	}

	private boolean createBitmaps() {
		// Built when textCanvas is null, which onLayout arranges after a size change.
		// setCurrentItem runs first so the offsets use the itemSize set in onLayout.
		if (textCanvas == null) {
			setCurrentItem(currentIndex);
			try {
				// The text bitmap leaves out both paddings and is drawn at paddingTop.
				textBitmap = Bitmap.createBitmap(width, (int) windowHeight - (paddingTop + paddingBottom), Bitmap.Config.ARGB_8888);
				overlayBitmap = Bitmap.createBitmap(width, (int) windowHeight, Bitmap.Config.ARGB_8888);

				setBackgroundResource(R.drawable.ic_scroll_picker_bg);
				Canvas c = new Canvas(overlayBitmap);
				Paint p = new Paint();

				// The top quarter fades from opaque white to transparent, and the bottom quarter
				// reverses that, both inset 5 px.
				p.setShader(new LinearGradient(0, 0, 0, this.height / 4, 0xFFFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
				c.drawRect(5, 5, this.width - 5, this.height / 4, p);

				// fade from transparent to white towards the bottom
				p.setShader(new LinearGradient(0, this.height / 4 * 3, 0, this.height, 0x00FFFFFF, 0xFFFFFFFF, Shader.TileMode.CLAMP));
				c.drawRect(5, this.height / 4 * 3, this.width - 5, this.height - 5, p);

				Rect brounds = new Rect();
				selectedTextPaint.getTextBounds(items[currentIndex], 0, items[currentIndex].length(), brounds);

				// The bar is exactly as tall as the selected text bounds and is centred at 2.5
				// itemSize below the padding, the middle of the five rows.
				float rectTop = itemSize * 3 - (brounds.height() + itemSize) / 2 + paddingTop;
				float rectButton = itemSize * 2 + (brounds.height() + itemSize) / 2 + paddingTop;

				Paint numberLinePaint = new Paint();
				numberLinePaint.setColor(Color.parseColor("#6cb3fc"));
				c.drawRect(width / 6, rectTop, width / 6 + width / 25, rectButton, numberLinePaint);

				if (unit != null) {
					Paint unitPaint = new Paint();
					unitPaint.setColor(Color.parseColor("#6cb3fc"));
					unitPaint.setTextSize(itemSize / 7 * 3);
					Rect bounds = new Rect();
					unitPaint.getTextBounds(unit, 0, unit.length(), bounds);
					// The unit is right-aligned with a gap of a tenth of the width and sized at
					// 3/7 of a row.
					float unitTextDrawLeft = width - unitPaint.measureText(unit) - width / 10;
					c.drawText(unit, unitTextDrawLeft, itemSize * 3 - bounds.height() + 2 + paddingTop, unitPaint);
				}

				textCanvas = new Canvas(textBitmap);
			} catch (OutOfMemoryError e) {
				return false;
			}
		}
		return true;
	}

	private void scrollBy(float delta1) {
		// dragDistance accumulates even when the list is too short to move; settleDrag reads this
		// total.
		dragDistance += delta1;
		if (itemOffsets == null) {
			return;
		}
		int count = itemOffsets.length;

		if (count <= slotCount) {
			return;
		}
		for (int i = 0; i < count; i++) {
			float tmpOffset = (itemOffsets[i] - delta1);
			// Offsets wrap by a whole list height; with count 10 and itemSize 100, anything above
			// 800 loses 1000 and anything below -300 gains 1000.
			if (tmpOffset > ((count - 2) * itemSize)) {
				itemOffsets[i] = tmpOffset - count * itemSize;
			} else if (tmpOffset < -((count - visibleRows - 2) * itemSize)) {
				itemOffsets[i] = tmpOffset + count * itemSize;
			} else {
				itemOffsets[i] = tmpOffset;
			}

			this.invalidate();
		}
	}

	private void snapToCurrent() {
		if (itemOffsets == null) {
			return;
		}

		int count = itemOffsets.length;

		if (count == 0) {
			return;
		}
		if (currentIndex >= itemOffsets.length || currentIndex < 0) {
			return;
		}
		float currentOffset = itemOffsets[currentIndex];
		Rect brounds = new Rect();
		normalTextPaint.getTextBounds(items[currentIndex], 0, items[currentIndex].length(), brounds);

		// This is the offset that setCurrentItem gives the fourth slot; the integer division drops
		// half a pixel from odd text heights.
		float defaultOffset = itemSize * 3 - (itemSize - brounds.height() / 2 * 3);

		travelled = 0;
		targetOffset = defaultOffset - currentOffset;
		scrollVelocity = targetOffset;

		// Removing the pending message keeps only one animation chain running.
		handler.removeMessages(2);
		handler.sendEmptyMessage(2);

	}

	/**
	 * Moves by flingStep per tick; resetFling starts the step at the cap of itemSize/2, so the
	 * speed stays constant. With itemSize 100 and a distance of 300, six steps of 50 reach 300 >
	 * 300-50 and the fling stops there, updating the index and snapping.
	 */
	public void stepFling() {

		if (flingDistance > 0) {
			scrollBy(flingStep);

			scrolled += flingStep;
			flingStep++;
			if (flingStep > itemSize / 2) {
				flingStep = (int) itemSize / 2;
			}
			if (scrolled > flingDistance - flingStep) {
				wrapIndex();
				snapToCurrent();
				isFlinging = false;

				dragDistance = 0;
				return;
			}
			if (flingStep < 1) {
				flingStep = 1;
			}

		} else {

			// The negative branch mirrors the positive one: the step becomes more negative by 1
			// each tick and is capped at -itemSize/2.
			scrollBy(-Math.abs(flingStep));
			scrolled -= Math.abs(flingStep);
			flingStep = -Math.abs(flingStep) - 1;
			if (Math.abs(flingStep) > itemSize / 2) {
				flingStep = -(int) (itemSize / 2);
			}
			if (scrolled < flingDistance + flingStep) {
				wrapIndex();
				snapToCurrent();
				isFlinging = false;
				dragDistance = 0;
				return;
			}
			if (flingStep > -1) {
				flingStep = -1;
			}
		}
		handler.removeMessages(1);
		handler.sendEmptyMessageDelayed(1, 25);

	}

	/**
	 * Sum of the scrollBy deltas since the last reset.
	 */
	private float dragDistance = 0;

	public void resetDrag() {
		dragDistance = 0;
	}

	/**
	 * Ignored while flinging; a move larger than a row becomes a fling of 10x, which is 5x after
	 * fling halves it, and a move above a fifth of a row is doubled.
	 */
	public void drag(float delta) {

		if (isFlinging) {
			return;
		}
		if (Math.abs(delta) > itemSize) {
			fling(delta * 10);
			return;
		}
		if (Math.abs(delta) > itemSize / 5) {
			delta = delta * 2;
		}

		this.scrollBy(delta);
	}

	public int getCurrentItem() {
		return currentIndex;
	}

	public String getCurrentText() {

		return items[currentIndex];
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Message 1 advances a fling and message 2 advances a snap animation.
		switch (msg.what) {
		case 1:
			stepFling();
			break;
		case 2:
			animateScroll();

			break;
		}
		return false;
	}

	private boolean isFlinging;
	/**
	 * State of the current fling: step size in px, total scrolled so far, and the target distance.
	 */
	private int flingStep;
	private int scrolled;
	private float flingDistance;

	public void fling(float distance) {

		// Removing the pending step and applying the index change from the interrupted fling keeps
		// currentIndex matched to the offsets before flingDistance is overwritten.
		if (isFlinging) {
			handler.removeMessages(1);
			wrapIndex();
		}
		isFlinging = true;

		flingDistance = distance * 0.5f;

		resetFling();

		stepFling();
	}

	public void resetFling() {
		scrollVelocity = 0;
		flingStep = (int) (itemSize / 2);
		scrolled = 0;
	}

	private float scrollVelocity;
	private float travelled;
	private float targetOffset;

	/**
	 * Rounds the accumulated drag to whole rows with Math.rint, so ties go to the even number; for
	 * example -250 px with itemSize 100 moves the index back by 2. dragDistance is not cleared
	 * here, only by resetDrag and by the end of a fling.
	 */
	public void settleDrag() {
		if (isFlinging) {
			return;
		}
		float dragAbsDistance = Math.abs(dragDistance);
		if (dragAbsDistance == 0) {
			return;
		}

		if (itemOffsets == null) {
			return;
		}

		int count = itemOffsets.length;
		if (count == 0) {
			return;
		}
		if (dragDistance < 0) {
			currentIndex -= Math.rint(dragAbsDistance / itemSize);
		} else {
			currentIndex += Math.rint(dragAbsDistance / itemSize);
		}

		if (currentIndex < 0) {
			// Example: count 10 and index -2 give 8.
			currentIndex = count - Math.abs(currentIndex) % count;
		}
		if (currentIndex > count) {
			currentIndex = Math.abs(currentIndex) % count;
		}

		if (currentIndex == count) {
			currentIndex = 0;
		}

		snapToCurrent();
	}

	/**
	 * Each tick moves half the remaining velocity, with at least 1 px; a target of 40 moves 20,
	 * 10, 5, 2.5, 1.25, 1, and then the last step is trimmed to land exactly on 40.
	 */
	private void animateScroll() {
		if (targetOffset == 0) {

			return;
		}
		scrollVelocity = scrollVelocity / 2;

		if (Math.abs(scrollVelocity) < 1) {
			if (targetOffset > 0) {

				scrollVelocity = 1;
			} else {
				scrollVelocity = -1;
			}
		}

		float delta = scrollVelocity;
		float newTravelled = travelled + delta;
		travelled = newTravelled;

		boolean reachedTarget;
		if (targetOffset > 0) {
			reachedTarget = newTravelled >= targetOffset;
		} else {
			reachedTarget = newTravelled <= targetOffset;
		}
		boolean continueAnim = true;
		if (reachedTarget) {
			// stop exactly on the target
			delta -= newTravelled - targetOffset;
			continueAnim = false;
		}
		// Unlike scrollBy, this method has no minimum item count and adds delta instead of
		// subtracting it.
		int count = itemOffsets.length;
		for (int i = 0; i < itemOffsets.length; i++) {
			float tmpOffset = itemOffsets[i] + delta;
			if (tmpOffset > ((count - 2) * itemSize)) {
				itemOffsets[i] = tmpOffset - count * itemSize;
			} else if (tmpOffset < -((count - visibleRows - 2) * itemSize)) {
				itemOffsets[i] = tmpOffset + count * itemSize;
			} else {
				itemOffsets[i] = tmpOffset;
			}
		}

		this.invalidate();

		if (continueAnim) {
			handler.removeMessages(2);
			handler.sendEmptyMessageDelayed(2, 20);
		}
	}

	public void redraw() {
		this.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// textCanvas must already exist, which means createBitmaps has succeeded during layout.
		if (items != null && itemOffsets != null) {
			textCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
			for (int i = 0; i < itemOffsets.length; i++) {
				float curOffset = itemOffsets[i];

				String itemText = items[i];
				Rect bounds = new Rect();
				selectedTextPaint.getTextBounds(itemText, 0, itemText.length(), bounds);
				// yStart centres the selected text height within a row and is also used for the
				// smaller normal text.
				float yStart = (itemSize - bounds.height()) / 2;

				if (i == currentIndex) {

					float textw = selectedTextPaint.measureText(itemText);

					textCanvas.drawText(itemText, (width - textw) / 2, curOffset + yStart, selectedTextPaint);
				} else {
					float textw = normalTextPaint.measureText(itemText);

					textCanvas.drawText(itemText, (width - textw) / 2, curOffset + yStart, normalTextPaint);
				}

			}
		}

		canvas.drawBitmap(textBitmap, 0, paddingTop, null);
		canvas.drawBitmap(overlayBitmap, 0, 0, null);

		super.onDraw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		this.width = getWidth();

		height = getHeight();

		// A change of width or height drops textCanvas so that createBitmaps rebuilds both bitmaps
		// at the new size.
		if (textCanvas != null && (textBitmap.getWidth() != width || windowHeight != height)) {
			textCanvas = null;
		}
		windowHeight = height;

		// Example: a height of 600 gives paddings of 30 and an itemSize of 108, so five rows fill
		// the 540 px text bitmap.
		paddingTop = height / 20;
		paddingBottom = height / 20;

		itemSize = ((float) this.height - paddingTop - paddingBottom) / 5f;

		normalTextPaint.setTextSize(itemSize / 2);
		selectedTextPaint.setTextSize(itemSize / 5 * 4);

		createBitmaps();
	}

	/**
	 * Fresh zero offsets replace the old ones, so the items overlap until setCurrentItem runs;
	 * createBitmaps calls it only while textCanvas is null.
	 */
	public void setAdapterList(String[] list) {
		items = list;

		itemOffsets = new float[list.length];
	}

	public void setCurrentItem(int newCurrentIndex) {

		if (itemOffsets == null) {
			return;
		}
		if (newCurrentIndex >= itemOffsets.length) {
			return;
		}

		this.currentIndex = newCurrentIndex;

		// the selected item sits on the fourth row
		int offsetIndex = newCurrentIndex - 3 >= 0 ? newCurrentIndex - 3 : newCurrentIndex - 3 + itemOffsets.length;

		Rect brounds = new Rect();
		normalTextPaint.getTextBounds(items[currentIndex], 0, items[currentIndex].length(), brounds);

		for (int i = 0; i < itemOffsets.length; i++) {

			// Slot 0 starts above the top by one row minus 1.5 text heights, and each following
			// slot is one row lower.
			itemOffsets[offsetIndex] = i * itemSize - (itemSize - brounds.height() / 2 * 3);

			offsetIndex++;
			if (offsetIndex >= itemOffsets.length) {
				offsetIndex = offsetIndex - itemOffsets.length;
			}

		}
	}

	/**
	 * The unit is painted into the overlay only when createBitmaps rebuilds it.
	 */
	public void setUnit(String unit) {
		this.unit = unit;
	}
}
