/*
 * Draws a wrapping picker of text items, five rows tall, with the selected item highlighted under
 * a fixed overlay. Each item's vertical position lives in offsets: setCurrentItem lays them out
 * from the selected index, while scrollBy and stepFling shift them with wraparound. onDraw paints
 * the items into a reusable content bitmap and covers it with an overlay of gradients, a marker
 * bar and an optional unit label. Motion runs on a Handler whose MESSAGE_SCROLL and MESSAGE_FLING
 * messages re-post themselves each frame; a scroll ends by updating currentItem and starting a
 * fling that snaps the selection into place. onDraw relies on the bitmaps built in the first
 * onLayout.
 */
package com.garmetra.edilife.smartplug.widget;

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
    /**
     * Inset of the overlay gradient rectangles; each edge uses half of it.
     */
    private static final int PADDING = 10;
    private static final int MESSAGE_SCROLL = 0x01;
    private static final int MESSAGE_FLING = 0x02;
    private static final int VISIBLE_ITEMS = 5;
    /**
     * These defaults are replaced in onLayout, which derives itemHeight, both paddings and
     * bitmapHeight from the view height.
     */
    private float itemHeight = 110.0F;
    private int topPadding = 20;
    private int bottomPadding = 20;
    private float minOffset = -110.0F;
    private float bitmapHeight = 110.0F * 5.0F;
    /**
     * Seven empty placeholders give offsets and drawing something to use until setAdapterList
     * supplies real items.
     */
    private String[] items = {"", "", "", "", "", "", ""};
    /**
     * Top of each item's row in content-bitmap pixels, parallel to items.
     */
    private float[] offsets;
    private float scrollDistance = 0.0F;
    /**
     * Signed distance a scroll covers: its sign picks the direction in stepScroll, and
     * floor(scrollLimit / itemHeight) is the index change in updateIndex.
     */
    private float scrollLimit;
    private int scrolledTotal;
    private boolean scrolling;
    private int scrollStep;
    /**
     * targetOffset is the total snap distance, travelled the part already moved, and velocity the
     * current per-frame step.
     */
    private float velocity;
    private float targetOffset;
    private float travelled;
    private Paint unselectedPaint;
    private Paint selectedPaint;
    private Canvas contentCanvas;
    private Bitmap contentBitmap;
    private Bitmap overlayBitmap;
    private String unit;
    private Handler handler = new Handler(this);
    private int currentItem;
    private int viewWidth;
    private int viewHeight;
    public MyWheelView(Context context) {
        super(context);

        initPaints(context);
    }
    /**
     * Moves currentItem by the whole rows in scrollLimit, rounded down, then wraps it into
     * 0..count-1. Example: count 10, currentItem 2, scrollLimit -350, itemHeight 100 gives
     * floor(-3.5) = -4, position -2, and 10 - 2 % 10 = 8.
     */
    private void updateIndex() {
        if (offsets == null) return;
        int count = offsets.length;
        if (count == 0) return;//no items, nothing to do

        int positionIndex = (int) (currentItem + Math.floor(scrollLimit / itemHeight));

        currentItem = positionIndex;
        if (positionIndex < 0) currentItem = count - Math.abs(positionIndex) % count;

        if (currentItem > count) currentItem = Math.abs(currentItem) % count;
        //Check for index max
        if (currentItem == count) {
            // A negative position that is a multiple of count, such as -10 with count 10, yields
            // 10 - 0 = 10 above, so it is mapped back to 0 here.
            currentItem = 0;
        }
    }

    // moves the items toward targetOffset, halving the step each frame
    private void stepFling() {
        if (targetOffset == 0) return;
        // Halving with a floor of 1 toward the target eases the motion out; targetOffset 30 moves
        // 15, 7.5, 3.75, 1.875, then 1 and a trimmed last step.
        velocity /= 2;
        if (Math.abs(velocity) < 1) {
            velocity = targetOffset > 0 ? 1 : -1;
        }

        travelled += velocity;
        float step = velocity;
        boolean loop = true;
        if (targetOffset > 0 && travelled >= targetOffset ||
                targetOffset < 0 && travelled <= targetOffset ) {
            // Once travelled passes the target, the step is cut by the overshoot so the total
            // movement equals targetOffset exactly: travelled 30.125 trims a step of 1 to 0.875.
            step -= travelled - targetOffset;
            loop = false;
        }
        int count = offsets.length;
        for (int i = 0; i < offsets.length; i++) {
            float offset = offsets[i] + step;
            // Same wraparound bounds as scrollBy, but the step is added, the opposite sign to
            // scrollBy's delta.
            if (offset > (count - 2) * itemHeight) {
                offsets[i] = offset - itemHeight * count;
            } else if (offset < -(count - VISIBLE_ITEMS - 2) * itemHeight) {
                offsets[i] = offset + itemHeight * count;
            } else {
                offsets[i] = offset;
            }
        }
        invalidate();
        // Removing pending messages before re-posting keeps a single fling chain running every 20
        // ms.
        if (loop) {
            handler.removeMessages(MESSAGE_FLING);
            handler.sendEmptyMessageDelayed(MESSAGE_FLING, 20);
        }
    }
    // 畫裡面 paint
    private void initPaints(Context context) {
        offsets = new float[items.length];

        unselectedPaint = new Paint();
        unselectedPaint.setColor(Color.parseColor("#cccccc"));
        unselectedPaint.setAntiAlias(true);

        selectedPaint = new Paint();
        selectedPaint.setColor(Color.parseColor("#6cb3fc"));
        selectedPaint.setAntiAlias(true);

        currentItem = 0;
    }
    //會畫兩個bitmap(圖片), 分別是內容圖((顯示滾輪內容(背景透明))和覆蓋圖(帶有透明漸層的長方形)
    private boolean buildBitmaps() {
        // Runs only while contentCanvas is null, so the bitmaps are sized by the first layout and
        // reused afterwards. On OutOfMemoryError contentCanvas stays null and false is returned,
        // so the next layout tries again.
        if (contentCanvas == null) {
            // Positions offsets now that onLayout has set itemHeight.
            setCurrentItem(currentItem);
            try {
                // The content bitmap leaves out both paddings; onDraw places it at y = topPadding.
                contentBitmap = Bitmap.createBitmap(viewWidth, (int) (bitmapHeight) - (topPadding + bottomPadding), Bitmap.Config.ARGB_8888);
                overlayBitmap = Bitmap.createBitmap(viewWidth, (int) (bitmapHeight), Bitmap.Config.ARGB_8888);
                // 背景
                setBackgroundResource(R.drawable.sp_scroll_picker_bg);
                Canvas overlayCanvas = new Canvas(overlayBitmap);
                Paint paint = new Paint();
                //上漸層
                paint.setShader(new LinearGradient(0, 0, 0, viewHeight/4, Color.WHITE, 0x00ffffff, Shader.TileMode.CLAMP));
                //上長方形
                overlayCanvas.drawRect(PADDING / 2, PADDING / 2, viewWidth - PADDING / 2, viewHeight/4, paint);
                //下漸層
                paint.setShader(new LinearGradient(0, viewHeight/4*3, 0, viewHeight, 0x00ffffff, Color.WHITE, Shader.TileMode.CLAMP));
                //下長方形
                overlayCanvas.drawRect(PADDING / 2, viewHeight/4*3, viewWidth - PADDING / 2, viewHeight - PADDING / 2, paint);
                //中間文字
                Rect textBounds = new Rect();
                selectedPaint.getTextBounds(items[currentItem], 0, items[currentItem].length(), textBounds);
                //中間線 y軸
                float top = (3f * itemHeight - (textBounds.height() + itemHeight) / 2) + topPadding;
                // top and bottom lie exactly one text-bounds height apart, so the marker bar is as
                // tall as the selected text: with itemHeight 100 and text height 60 it spans 220
                // to 280, plus topPadding.
                float bottom = (2f * itemHeight + (textBounds.height() + itemHeight) / 2) + topPadding;
                Paint paintLine = new Paint();
                paintLine.setColor(Color.parseColor("#6cb3fc"));
                //上下線 x軸
                overlayCanvas.drawRect(viewWidth/6, top, viewWidth/6+viewWidth/25, bottom, paintLine);


                if (unit != null) {
                    Paint paint1 = new Paint();
                    paint1.setColor(Color.parseColor("#6cb3fc"));
                    paint1.setTextSize(itemHeight / 7f * 3);
                    Rect bounds = new Rect();

                    paint1.getTextBounds(unit, 0, unit.length(), bounds);
                    // Unit text is three sevenths of a row tall, right-aligned with a margin of a
                    // tenth of the width.
                    float x = viewWidth - paint1.measureText(unit) - viewWidth/10;
                    float y = (3f * itemHeight - (bounds.height()) + 2) + topPadding;
                    overlayCanvas.drawText(unit, x, y, paint1);
                }

                contentCanvas = new Canvas(contentBitmap);
            } catch (OutOfMemoryError e) {
                return false;
            }
        }

        return true;
    }

    /**
     * Shifts every offset up by delta and moves any that leave the range -(count-7)*itemHeight to
     * (count-2)*itemHeight by a full cycle of count rows. Lists of seven or fewer items stay
     * still, though scrollDistance still accumulates.
     */
    private void scrollBy(float delta) {
        scrollDistance += delta;

        if (offsets == null) return;
        int count = offsets.length;
        if (count <= 7) return;//too few items to scroll

        for (int i = 0; i < count; i++) {
            float offset = offsets[i] - delta;
            if (offset > (count - 2) * itemHeight) {
                offsets[i] = offset - itemHeight * count;
            } else if (offset < -(count - VISIBLE_ITEMS - 2) * itemHeight) {
                offsets[i] = offset + itemHeight * count;
            } else {
                offsets[i] = offset;
            }
            invalidate();
        }
    }

    /**
     * Uses the same formula as setCurrentItem, so the fling distance is what returns currentItem
     * to the row setCurrentItem would give it; the first message is sent at once.
     */
    private void snapToCurrent() {
        if (offsets == null) return;
        if (offsets.length == 0 || currentItem >= offsets.length || currentItem < 0) return;
        // 計算最佳位置(讓滾輪歸位)
        float nearestCenter = offsets[currentItem];
        Rect bounds = new Rect();
        unselectedPaint.getTextBounds(items[currentItem], 0, items[currentItem].length(), bounds);

        // velocity starts at the full distance, so the first fling frame moves half of it.
        travelled = 0;
        velocity = targetOffset = 3f * itemHeight - (itemHeight - (bounds.height()/2)*3) - nearestCenter;

        handler.removeMessages(MESSAGE_FLING);
        handler.sendEmptyMessage(MESSAGE_FLING);
    }

    /**
     * Driven by MESSAGE_SCROLL every 25 ms; a positive scrollLimit scrolls forward and anything
     * else backward, the step size rising by one per frame up to half an item height.
     */
    public void stepScroll() {
        if (scrollLimit > 0) {
            scrollBy(scrollStep);
            scrolledTotal += scrollStep;
            scrollStep++;
            if (scrollStep > itemHeight / 2) scrollStep = (int) itemHeight / 2;

            // Stops when the next step would pass the limit: with scrollLimit 100 and steps 1, 2,
            // 3, the total reaches 91 after step 13, and 91 > 100 - 14 ends it; updateIndex and
            // the snap handle the rest.
            if (scrolledTotal > scrollLimit - scrollStep) {
                //end the scroll
                updateIndex();
                snapToCurrent();
                scrolling = false;
                scrollDistance = 0;
                return;
            }
            if (scrollStep < 1) scrollStep = 1;
        } else {
            scrollBy(-Math.abs(scrollStep));
            scrolledTotal -= Math.abs(scrollStep);
            scrollStep = -Math.abs(scrollStep) - 1;
            if (Math.abs(scrollStep) > itemHeight / 2) scrollStep = -(int) (itemHeight/2);

            if (scrolledTotal < scrollLimit + scrollStep) {
                //end the scroll
                updateIndex();
                snapToCurrent();
                scrolling = false;
                scrollDistance = 0;
                return;
            }
            if (scrollStep > -1) scrollStep = -1;
        }
        handler.removeMessages(MESSAGE_SCROLL);
        handler.sendEmptyMessageDelayed(MESSAGE_SCROLL, 25);
    }

    /**
     * Gets the current selected item
     * @return the item index
     */
    public int getCurrentItem() {
        return currentItem;
    }
    @Override
    public boolean handleMessage(Message msg) {
        // Returning false lets the Handler's own handleMessage run after these cases.
        switch (msg.what) {
            case MESSAGE_SCROLL:
                stepScroll();
                break;
            case MESSAGE_FLING:
                stepFling();
                break;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (items != null && offsets != null) {

            // The reused content bitmap must be cleared to transparent, or earlier frames' text
            // would remain.
            contentCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            for (int i = 0; i < offsets.length; i++) {
                float offset = offsets[i];
                String item = items[i];
                Rect bounds = new Rect();
                // Vertical centering uses the selected paint's bounds for every item: the baseline
                // is the row top plus half the leftover row height. Horizontal centering uses each
                // item's own paint width.
                selectedPaint.getTextBounds(item, 0, item.length(), bounds);
                float textDisplacement = (itemHeight - bounds.height()) / 2;

                if (i == currentItem) {
                    //draw selected item槓槓上的數字
                    float textWidth = selectedPaint.measureText(item);
                    contentCanvas.drawText(item, (viewWidth - textWidth) / 2, offset + textDisplacement, selectedPaint);

                } else {
                    //draw menu items其他數字
                    float textWidth = unselectedPaint.measureText(item);
                    contentCanvas.drawText(item, (viewWidth - textWidth) / 2, offset + textDisplacement, unselectedPaint);
                }
            }
        }
        canvas.drawBitmap(contentBitmap, 0, topPadding, null);
        // The overlay is drawn second so its gradients, bar and unit sit over the text.
        canvas.drawBitmap(overlayBitmap, 0, 0, null);
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        viewWidth = this.getWidth();
        viewHeight = this.getHeight();

        // Example: a 500 px view gets 25 px paddings, itemHeight (500 - 50) / 5 = 90, unselected
        // text 45 and selected text 72.
        topPadding = viewHeight/20;
        bottomPadding = viewHeight/20;

        itemHeight = ((viewHeight - topPadding - bottomPadding) / (float) VISIBLE_ITEMS);
        unselectedPaint.setTextSize(itemHeight/2);
        selectedPaint.setTextSize((itemHeight/5f)*4);

        bitmapHeight = viewHeight;
        buildBitmaps();
    }
    /**
     * Sets the items shown by the wheel
     */
    public void setAdapterList(String[] list) {
        this.items = list;
        // The new offsets are all zero until setCurrentItem positions them.
        offsets = new float[list.length];
    }

    /**
     * Sets the unit label drawn beside the selected item
     * @param unit the unit text
     */
    public void setUnit(String unit){
        this.unit = unit;
    }
    /*
     * setCurrentItem會傳此item在items[]的正確index
     * offsets會記錄每個item出現的位置y
     *
     * */
    public void setCurrentItem(int currentItem) {
        if (offsets == null) return;
        // Starting three items before the selection, wrapping from the end, items get rows i *
        // itemHeight minus a text-height term, so the selection lands at i = 3. Example:
        // itemHeight 100 and text height 40 give a term of 100 - 20 * 3 = 40, rows -40, 60, 160,
        // 260, with the selection at 260.
        if (currentItem >= offsets.length) return;//cannot set current item greater than number of items
        this.currentItem = currentItem;
        int firstIndex = currentItem - 3;//起始index為往前移3位(firstIndex)
        //當小於0移動到最後
        if(firstIndex < 0)
            firstIndex+=offsets.length;

        //測試量大小
        Rect bounds = new Rect();
        unselectedPaint.getTextBounds(items[currentItem], 0, items[currentItem].length(), bounds);

        for (int i = 0; i < offsets.length; i++) {
            //真正設定每個item y的位置
            offsets[firstIndex] = i * itemHeight - (itemHeight - (bounds.height() / 2) * 3) ;
            firstIndex++;
            if (firstIndex >= offsets.length)
                firstIndex -= offsets.length;
        }

    }

    public MyWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }
}
