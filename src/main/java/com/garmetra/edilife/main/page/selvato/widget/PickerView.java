/*
 * Shows a wheel of text items, each placed by a y value in offsets. onDraw paints the items into a
 * content bitmap and lays a fixed overlay bitmap (fades, a marker bar, an optional unit) on top.
 * fling either drags offsets directly through scrollBy or starts a timed scroll that autoScroll
 * steps on Handler message 1. updateIndex then picks the new item, and centerSelected glides it to
 * the marked row through inertiaStep on message 2. snapToItem settles a plain drag from
 * scrollTotal. onLayout sizes rows and builds the bitmaps, so setAdapterList and setUnit belong
 * before layout.
 */
package com.garmetra.edilife.main.page.selvato.widget;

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

/**
 * 并不触发选择事件
 * 
 */
public class PickerView extends View implements Handler.Callback {

	private Paint dimPaint, selectedPaint;
	
	/**
	 * contentBitmap is the view height less both paddings and is repainted every frame.
	 * overlayBitmap is full height and is drawn once per view size.
	 */
	private Bitmap contentBitmap, overlayBitmap;
	private Canvas contentCanvas;
	
	private int viewWidth, viewHeight;
	// 当开始滑动的时候，手指在Y轴上的距离
	private float scrollTotal;
	
	private String[] items = {"", "", "", "", "", "", ""};
	// 选中的值
	private int selectedIndex;

	// 实际滑动的距离
	private float scrollDistance;
	
	// 可见项目的数量,一般为单数
	private final int visibleItems = 5;
	// 可见项目数量加2
	private final int itemCount = visibleItems + 2;
	// 项目的高度
	private float itemHeight = 110;
	// 上下边距
	private int paddingTop = 20, paddingBottom = 20;
	// 项目偏移量
	private float[] offsets;
	
	/**
	 * flingVelocity holds the total distance inertiaStep must move the items, velocity holds the
	 * current per-frame step, and flingDistance holds the distance covered so far.
	 */
	private float flingVelocity, velocity, flingDistance;

	private float minScroll = -itemHeight;
	// 覆盖层Bitmap的高度
	private float maxScroll = itemHeight * (visibleItems);
	
	private Handler handler = new Handler(this);
	// 是否正在滑动
	private boolean scrolling;
	// 自动滑动步长(差额补间)
	private int step;

	private String unit;
	
	private int scrollOffset;

	//update selected index
	private void updateIndex() {
		if (offsets == null) {
			return;
		}
		int count = offsets.length;
		if (count == 0) {
			return;
		}

		// 计算出偏移量占Item的个数+已选中的，则为选中的Item数
		float scrollItemCount = scrollDistance
				/ itemHeight;
		// 已选中的内容
		selectedIndex += Math.floor(scrollItemCount);

		// Example with count 7, selectedIndex 2, scrollDistance -350 and itemHeight 110:
		// floor(-3.18) is -4, giving an index of -2, which wraps to 5. A multiple of count such as
		// -7 gives 7 here, which the final check maps to 0.
		if (selectedIndex < 0) {
			// length=5; selectedIndex=-2 equates to 3 --> 5-Math.abs(-2)%5
			selectedIndex = count - Math.abs(selectedIndex) % count;
		}
		if (selectedIndex > count) {
			// length=5; selectedIndex =6 equates to 1 --> Math.abs(6)%5
			selectedIndex = Math.abs(selectedIndex) % count;
		}
		/*
		 * Indexes range from 0 to count - 1, so an index equal to count
		 * wraps to 0.
		 */
		if (selectedIndex == count)
			selectedIndex = 0;
	}
	
	/**
	 * Advances one frame of the glide started by centerSelected. The step halves each frame but
	 * never falls below 1 in the direction of travel, and the last step is trimmed so the total
	 * equals flingVelocity exactly. For flingVelocity 40, the steps are 20, 10, 5, 2.5, 1.25, 1
	 * and 0.25.
	 */
	private void inertiaStep() {
		if (flingVelocity == 0) {
			return;
		}
		velocity /= 2;

		if (Math.abs(velocity) < 1) {
			if (flingVelocity > 0) {
				velocity = 1;
			} else {
				velocity = -1;
			}
		}

		flingDistance += velocity;
		float delta = velocity;
		boolean keepRunning = true;
		if (flingVelocity > 0) {
			if (flingDistance >= flingVelocity) {
				keepRunning = false;
				delta -= (flingDistance - flingVelocity);
			}
		} else {
			if (flingDistance <= flingVelocity) {
				keepRunning = false;
				delta -= (flingDistance - flingVelocity);
			}
		}

		// Items pushed below (count - 2) rows move up by a full cycle of count rows, and those
		// past the upper bound move down by one cycle, so the list wraps.
		int count = offsets.length;
		for (int loop = 0; loop < offsets.length; loop++) {
			offsets[loop] += delta;
			if (offsets[loop] > (count - 2) * itemHeight) {
				offsets[loop] -= count * itemHeight;
			} else if (offsets[loop] < -((count - 5 - 2) * itemHeight)) {
				offsets[loop] += count * itemHeight;
			}
		}
		invalidate();

		if (keepRunning) {
			handler.removeMessages(2);
			handler.sendEmptyMessageDelayed(2, 20);
		}
	}
	
	public PickerView(Context context) {
		super(context);
		initPaints(context);
	}

	public PickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints(context);
	}

	private void initPaints(Context context) {
		// 项目偏移量
		offsets = new float[items.length];

		// 未选中
		dimPaint = new Paint();
		dimPaint.setColor(Color.parseColor("#cccccc"));
		dimPaint.setAntiAlias(true);

		// 选中
		selectedPaint = new Paint();
		selectedPaint.setColor(Color.parseColor("#6cb3fc"));
		selectedPaint.setAntiAlias(true);

		// 默认选中的项目
		selectedIndex = 0;
	}

	// 初始化Bitmap
	private boolean prepareBitmaps() {
		// The body runs on the first layout and again whenever the view size changes, so the
		// bitmaps always match the measured view height.
		if (contentCanvas == null || overlayBitmap.getWidth() != viewWidth
				|| overlayBitmap.getHeight() != viewHeight) {
			//设定当前选项
			setCurrentItem(selectedIndex);
			try {
				//设定 内容 bitmap
				contentBitmap = Bitmap.createBitmap(viewWidth,
						viewHeight - (paddingTop + paddingBottom),
						Bitmap.Config.ARGB_8888);
				//设定 顶部 bitmap
				overlayBitmap = Bitmap.createBitmap(viewWidth,
						viewHeight,
						Bitmap.Config.ARGB_8888);
				
				//背景颜色
				setBackgroundResource(R.drawable.sp_scroll_picker_bg);

				// White-to-clear fades cover the top and bottom quarters, inset 5 px, dimming
				// items near the ends of the wheel.
				Canvas canvas = new Canvas(overlayBitmap);
				Paint backPaint = new Paint();
				backPaint.setShader(new LinearGradient(0, 0, 0, viewHeight / 4,
						0xffffffff, 0x00ffffff, Shader.TileMode.CLAMP));
				canvas.drawRect(5, 5, viewWidth - 5, viewHeight / 4, backPaint);
				backPaint.setShader(new LinearGradient(0, viewHeight / 4 * 3, 0,
						viewHeight, 0x00ffffff, 0xffffffff, Shader.TileMode.CLAMP));
				canvas.drawRect(5, viewHeight / 4 * 3, viewWidth - 5,
						viewHeight - 5, backPaint);

				// 选中项的标记条
				Rect rect = new Rect();
				selectedPaint.getTextBounds(items[selectedIndex], 0,
						items[selectedIndex].length(), rect);
				// The marker runs from 2.5*itemHeight - th/2 to 2.5*itemHeight + th/2 (plus
				// paddingTop), which centers it on the middle of the five visible rows. Here th is
				// the selected text's height.
				float left = viewWidth / 25;
				float top = itemHeight * 3 - (itemHeight + rect.height()) / 2
						+ paddingTop;
				float bottom = itemHeight * 2 + (itemHeight + rect.height()) / 2
						+ paddingTop;
				Paint rectPaint = new Paint();
				rectPaint.setColor(Color.parseColor("#6cb3fc"));
				canvas.drawRect(viewWidth / 6, top, viewWidth / 6 + left, bottom, rectPaint);

				// 单位
				if (unit != null) {
					Paint paint = new Paint();
					paint.setColor(Color.parseColor("#6cb3fc"));
					paint.setTextSize(itemHeight / 7 * 3);
					Rect r = new Rect();
					paint.getTextBounds(unit, 0, unit.length(), r);
					float x = viewWidth - paint.measureText(unit) - viewWidth / 10;
					float y = itemHeight * 3 - (r.height());
					canvas.drawText(unit, x, y + 2 + paddingTop, paint);
				}

				// content
				contentCanvas = new Canvas(contentBitmap);
			} catch (OutOfMemoryError e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Moves every offset up by velocityY, or down when it is negative, and adds it to scrollTotal
	 * for snapToItem. Lists of seven items or fewer return before moving, though the drag is still
	 * recorded.
	 */
	private void scrollBy(float velocityY) {
		scrollTotal += velocityY;
		if (offsets == null) {
			return;
		}
		int count = offsets.length;
		if (count <= visibleItems + 2) {
			return;
		}

		for (int loop = 0; loop < count; loop++) {
			offsets[loop] = offsets[loop] - velocityY;

			if (offsets[loop] > (count - 2) * itemHeight) {
				offsets[loop] -= count * itemHeight;
			} else if (offsets[loop] < -((count - 5 - 2) * itemHeight)) {
				offsets[loop] += count * itemHeight;
			}

			invalidate();
		}
	}

	// 滚动到中间
	private void centerSelected() {
		if (offsets == null) {
			return;
		}
		int count = offsets.length;
		if (count == 0) {
			return;
		}
		if (selectedIndex >= count || selectedIndex < 0) {
			return;
		}
		// Aims for the y that setCurrentItem gives the selected item in the fourth row. For
		// example, itemHeight 110 and text 30 px high give height 45 and a target of 265, so an
		// item at 300 gets flingVelocity -35.
		float itemOffsetY = offsets[selectedIndex];

		Rect rect = new Rect();
		dimPaint.getTextBounds(items[selectedIndex], 0,
				items[selectedIndex].length(), rect);
		int height = rect.height() / 2 * 3;

		float selectedHeight = 3 * itemHeight - (itemHeight - height);
		flingDistance = 0;
		flingVelocity = selectedHeight - itemOffsetY;
		velocity = flingVelocity;
		handler.removeMessages(2);
		handler.sendEmptyMessage(2);
	}
	
	// 开始自动滚动到指定位置
	public void autoScroll() {
		// Each tick moves step pixels, and step starts at itemHeight/2, where the cap holds it.
		// With itemHeight 110 and scrollDistance 500, nine ticks of 55 reach 495, which passes 500
		// - 55, and the scroll ends. updateIndex then uses the requested 500, not the pixels
		// moved.
		if (scrollDistance > 0) {
			scrollBy(step);
			scrollOffset += step;
			step++;
			// Cap the step at half an item height.
			if (step > itemHeight / 2)
				step = (int) itemHeight / 2;
			// Target distance has been reached.
			if (scrollOffset > scrollDistance - step) {
				updateIndex();
				centerSelected();
				scrolling = false;
				scrollTotal = 0.0f;
				return;
			}

			// Keep the step positive.
			if (step < 1)
				step = 1;
		} else {
			scrollBy(-Math.abs(step));
			scrollOffset -= Math.abs(step);
			step = -Math.abs(step) - 1;
			// Cap the step at half an item height.
			if (Math.abs(step) > itemHeight / 2)
				step = -(int) (itemHeight / 2);
			// Target distance has been reached.
			if (scrollOffset < scrollDistance + step) {
				updateIndex();
				centerSelected();
				scrolling = false;
				scrollTotal = 0.0f;
				return;
			}

			// Don't allow value to increase to zero.
			if (step > -1)
				step = -1;
		}
		handler.removeMessages(1);
		handler.sendEmptyMessageDelayed(1, 25);
	}

	public void stopScroll() {
		scrollTotal = 0.0f;
	}

	/**
	 * Ignored while a timed scroll runs. A speed above one item height starts a scroll of
	 * velocityY*5 pixels (doubled here, halved in startScroll). Above a fifth of an item it drags
	 * twice velocityY, and below that it drags the exact amount.
	 */
	public void fling(float velocityY) {
		if (!scrolling) {
			if (Math.abs(velocityY) > itemHeight) {
				startScroll(velocityY * 10);
			} else {
				scrollBy(Math.abs(velocityY) > itemHeight / 5 ? velocityY * 2
						: velocityY);
			}
		}
	}

	public int getCurrentItem() {
		return selectedIndex;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (items != null && offsets != null) {
			contentCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			// Draw all text items onto "canvas"
			for (int loop = 0; loop < offsets.length; loop++) {
				float textPosY = offsets[loop];
				// Draw text item
				String itemText = items[loop];
				Rect textSize = new Rect();
				selectedPaint.getTextBounds(itemText, 0, itemText.length(),
						textSize);
				// Baseline is the row's offset plus half the space left after the text, measured
				// with selectedPaint for every item.
				float textHeight = (itemHeight - textSize.height()) / 2;

				// Change rendering depending on which item is
				// highlighted.
				if (loop == selectedIndex) {
					float textWidth = selectedPaint.measureText(itemText);
					contentCanvas.drawText(itemText, (viewWidth - textWidth) / 2,
							textPosY + textHeight, selectedPaint);
				} else {
					float textWidth = dimPaint.measureText(itemText);

					contentCanvas.drawText(itemText, (viewWidth - textWidth) / 2,
							textPosY + textHeight, dimPaint);
				}
			}
		}
		// 将内容的Bitmap放到画布中
		canvas.drawBitmap(contentBitmap, 0, paddingTop, null);
		// 将覆盖的Bitmap放到画布中
		canvas.drawBitmap(overlayBitmap, 0, 0, null);

		super.onDraw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// 获取view的宽高
		viewWidth = getWidth();
		viewHeight = getHeight();

		// 对itemHeight重新赋值
		paddingTop = viewHeight / 20;
		// Example: a height of 600 gives paddings of 30 and an itemHeight of 108, so dim text is
		// 54 px and selected text is 86.4 px.
		paddingBottom = viewHeight / 20;
		itemHeight = ((float) viewHeight - paddingTop - paddingBottom)
				/ (visibleItems);
		// 对文本的大小进行更改
		dimPaint.setTextSize(itemHeight / 2);
		selectedPaint.setTextSize(itemHeight / 5 * 4);
		
		prepareBitmaps();
	}

	//当开始滚动时
	public void startScroll(float velocityY) {
		// A new scroll during a running one cancels its pending tick and first commits the old
		// scrollDistance to selectedIndex.
		if (scrolling) {
			handler.removeMessages(1);
			updateIndex();
		}
		scrolling = true;

		//实际移动的距离
		scrollDistance = velocityY * 0.5f;
		resetScroll();
		autoScroll();
	}
	
	public void resetScroll() {
		velocity = 0;
		// 根据Item的高度重新赋值
		step = (int) (itemHeight / 2f);
		scrollOffset = 0;
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			autoScroll();
			break;
		case 2:
			inertiaStep();
			break;
		}
		return false;
	}

	//将当前页固定下来
	public void snapToItem() {
		if (scrolling) {
			return;
		}
		float dTotal = Math.abs(scrollTotal);
		if (dTotal == 0) {
			return;
		}

		if (offsets == null) {
			return;
		}

		int count = offsets.length;
		if (count == 0) {
			return;
		}

		if (scrollTotal < 0) {
			// Math.rint rounds to the nearest whole item, with ties to even. For example,
			// scrollTotal -170 with itemHeight 110 is 1.55 items, so the index drops by 2.
			selectedIndex -= Math.rint(dTotal / itemHeight);
		} else {
			selectedIndex += Math.rint(dTotal / itemHeight);
		}
		if (selectedIndex < 0) {
			// length=5; selectedIndex=-2 equates to 3 --> 5-Math.abs(-2)%5
			selectedIndex = count - Math.abs(selectedIndex) % count;
		}
		if (selectedIndex > count) {
			// length=5; selectedIndex =6 equates to 1 --> Math.abs(6)%5
			selectedIndex = Math.abs(selectedIndex) % count;
		}
		/*
		 * Indexes range from 0 to count - 1, so an index equal to count
		 * wraps to 0.
		 */
		if (selectedIndex == count)
			selectedIndex = 0;

		// The drag has already moved offsets, so centerSelected glides the newly chosen item to
		// the marker from wherever it now sits.
		centerSelected();
	}

	//外界来设置 数组
	public void setAdapterList(String[] items) {
		// offsets becomes a zeroed array sized to the list. Items get row positions again only
		// when setCurrentItem runs, which prepareBitmaps does on first layout or resize.
		this.items = items;
		offsets = new float[items.length];
	}

	//设置单位
	public void setUnit(String unit) {
		// Read only when prepareBitmaps builds the overlay, so a unit set after that shows only
		// once the view size changes.
		this.unit = unit;
	}

	/**
	 * Set the selected item (begins at zero)
	 */
	public void setCurrentItem(int position) {
		if (offsets == null) {
			return;
		}
		int count = offsets.length;
		if (position >= count) {
			return;
		}
		selectedIndex = position;

		// The selected item lands in the fourth row, three after startIndex. Example with 7 items
		// and position 1: startIndex -2 wraps to 5, so items 5, 6, 0 and 1 fill rows 0 to 3.
		int startIndex = position - 3;
		if (startIndex < 0) {
			// If negative, circle around to the end.
			startIndex += count;
		}

		Rect rect = new Rect();
		dimPaint.getTextBounds(items[selectedIndex], 0,
				items[selectedIndex].length(), rect);
		// Lay out all items relative to the selected one.

		for (int loop = 0; loop < offsets.length; loop++) {
			int height = rect.height() / 2 * 3;
			offsets[startIndex] = loop * itemHeight
					- (itemHeight - height);
			startIndex++;
			if (startIndex >= offsets.length) {
				startIndex -= offsets.length;
			}
		}
		invalidate();
	}
}
