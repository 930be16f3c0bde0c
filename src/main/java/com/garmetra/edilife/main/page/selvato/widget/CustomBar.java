/*
 * Draws a vertical gauge: a filled ball near the bottom, an open arc around it, two side lines and
 * a rounded cap forming a tube, tick scales on one or both sides, and a bar whose top marks the
 * current value. onLayout derives every size from the view's width and height and sets laidOut,
 * and onDraw draws nothing until then. setRange fixes how many pixels one unit spans. animateTo
 * moves the drawn value toward a target one unit per Handler frame, redrawing at each step.
 */
package com.garmetra.edilife.main.page.selvato.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import app.cgi.DensityUtils;

import app.rules.util.RuleUtils;

public class CustomBar extends View {

	private float width;
	private float height;
	
	private float bigRadius;
	private float smallRadius;
	
	private float centerX;
	/**
	 * baseY is the ball's center. The pointer and both scales measure from a zero line at baseY -
	 * pointerSize/2.
	 */
	private float baseY;
	private float pointerSize;
	
	private float halfWidth;
	private float scaleLength;
	
	private boolean laidOut = false;
	
	private Paint pointerPaint;
	private Paint fillPaint;
	private Paint strokePaint;
	private Paint textPaint;
	
	private float textSize;
	private float textHeight;
	
	/**
	 * Mode 0 draws both scales with the left one black, 1 draws both with the right one black, 2
	 * draws only the left, and any other value draws no scale.
	 */
	private int mode;
	private int minValue;
	private int maxValue;
	/**
	 * Signed pixels per unit. The tick for value v and the pointer top for animOffset v both sit
	 * at -pointerSize*0.75 + unitHeight*v from the zero line, so the two line up.
	 */
	private float unitHeight;
	
	private int frameDelay = 25;
	private Handler handler;
	
	/**
	 * The currently drawn value, moved by one unit per frame toward targetValue.
	 */
	private float animOffset = 0;
	
	/**
	 * The value the animation moves toward.
	 */
	private float targetValue = 0;
	
	/**
	 * Each run moves animOffset one unit toward targetValue, redraws and posts itself again. Once
	 * the two are equal it posts nothing and the animation ends. Both change only by whole numbers
	 * from zero, so they meet exactly.
	 */
	private Runnable frameRunnable = new Runnable() {
		@Override
		public void run() {
			if( animOffset < targetValue ) {
				animOffset++;
				invalidate();
				handler.postDelayed(frameRunnable, frameDelay);
			} else if( animOffset > targetValue ) {
				animOffset--;
				invalidate();
				handler.postDelayed(frameRunnable, frameDelay);
			}
		}
	};
	
	public CustomBar(Context context) {
		super(context);
		initView();
	}
	
	public CustomBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void startAnimation() {
		handler.postDelayed(frameRunnable, frameDelay);
	}
	
	//画指针
	private void drawPointer(Canvas canvas) {
		canvas.save();
		
		canvas.translate(centerX, baseY - (pointerSize / 2));
		// The bar is 1.5 * halfWidth wide, narrower than the tube. Its bottom edge (y 0) lies
		// inside the ball, and its top follows animOffset.
		canvas.drawRect(
				-halfWidth * 0.75f, 
				-pointerSize * 0.75f + unitHeight * animOffset, 
				halfWidth * 0.75f, 
				0, 
				fillPaint);
		
		canvas.restore();
	}
	
	//画大圆点
	private void drawBall(Canvas canvas) {
		canvas.save();
		
		canvas.translate(centerX, baseY);
		
		canvas.drawCircle(0, 0, pointerSize, pointerPaint);
		
		canvas.restore();
	}

	//画圆弧
	private void drawTopArc(Canvas canvas) {
		canvas.save();
		canvas.translate(centerX, baseY - bigRadius * 1.15f);
		// Starts at -120 degrees and sweeps 300 degrees counterclockwise to -60, leaving a
		// 60-degree opening at the top where the tube rises.
		canvas.drawArc(
				new RectF(-bigRadius * 1.15f, 0, bigRadius * 1.15f, bigRadius * 2.3f), 
				-120, 
				-300, 
				false, 
				strokePaint);
		canvas.restore();
	}

	//底部圆弧
	private void drawBottomArc(Canvas canvas) {
		canvas.save();
		canvas.translate(centerX, halfWidth * 2);
		// Sweeping 180 degrees from 180 draws the upper half of the oval, which closes the top of
		// the tube.
		canvas.drawArc(
				new RectF(-halfWidth, -halfWidth * 1.75f, halfWidth, 0), 
				180, 
				180, 
				false, 
				strokePaint);
		canvas.restore();
	}
	
	//画两条线
	private void drawSideLines(Canvas canvas) {
		canvas.save();
		canvas.translate(centerX, baseY - bigRadius);
		canvas.drawLine(-halfWidth, 0, -halfWidth, scaleLength, strokePaint);
		canvas.drawLine(halfWidth, 0, halfWidth, scaleLength, strokePaint);
		canvas.restore();
	}

	//画左边刻度
	private void drawLeftScale(Canvas canvas, int color) {
		canvas.save();
		canvas.translate(centerX - halfWidth, baseY - (pointerSize / 2));
		Paint linePaint = new Paint();
		Paint longLinePaint = new Paint();
		linePaint.setStrokeWidth(3f);
		longLinePaint.setStrokeWidth(5f);
		textPaint.setColor(color);
		linePaint.setColor(color);
		longLinePaint.setColor(color);
		// Long labelled ticks fall every 10 units when minValue is above 10, otherwise every unit.
		// For example, minValue 50 labels 0, 10, ..., 50 and puts short ticks between them.
		float scale = (minValue > 10)?10:1;
		for( int loop=0; loop<=minValue; loop++ ) {
			if( loop % scale == 0 ) {
				String str = loop + "";
				Rect rect = new Rect();
				textPaint.getTextBounds(str, 0, str.length(), rect);
				// The label is right-aligned against the outer end of the long tick and shifted
				// down by textHeight, so it hangs just below its line.
				canvas.drawText(str, -halfWidth-textPaint.measureText(str), -pointerSize * 0.75f + unitHeight * loop + textHeight, textPaint);
				canvas.drawLine(0, -pointerSize*0.75f+unitHeight*loop, -halfWidth, -pointerSize*0.75f+unitHeight*loop, longLinePaint);
			} else {
				canvas.drawLine(0, -pointerSize*0.75f+unitHeight*loop, -halfWidth*0.75f, -pointerSize*0.75f+unitHeight*loop, linePaint);
			}
		}
		
		canvas.restore();
	}
	
	//画右边刻度
	private void drawRightScale(Canvas canvas, int color) {
		canvas.save();
		canvas.translate(centerX + halfWidth, baseY - (pointerSize / 2));
		Paint linePaint = new Paint();
		Paint longLinePaint = new Paint();
		linePaint.setStrokeWidth(3f);
		longLinePaint.setStrokeWidth(5f);
		textPaint.setColor(color);
		linePaint.setColor(color);
		longLinePaint.setColor(color);
		float scale = (minValue > 10)?10:1;
		for( int loop=0; loop<=minValue; loop++ ) {
			if( loop % scale == 0 ) {
				// Labels show each major value passed through RuleUtils.celsiusToFahrenheit, while
				// tick positions stay on the left scale's units.
				String str = RuleUtils.celsiusToFahrenheit(loop) + "";
				Rect rect = new Rect();
				textPaint.getTextBounds(str, 0, str.length(), rect);
				canvas.drawText(str, halfWidth, -pointerSize * 0.75f + unitHeight * loop + textHeight, textPaint);
				canvas.drawLine(0, -pointerSize*0.75f+unitHeight*loop, halfWidth, -pointerSize*0.75f+unitHeight*loop, longLinePaint);
			} else {
				canvas.drawLine(0, -pointerSize*0.75f+unitHeight*loop, halfWidth*0.75f, -pointerSize*0.75f+unitHeight*loop, linePaint);
			}
		}
		
		canvas.restore();
	}
	
	private void initView() {
		initDimens();
		initPaints();
	}
	
	private void initDimens() {
		handler = new Handler();
		textSize = DensityUtils.dp2px(16f, getContext());
	}
	
	private void initPaints() {
		pointerPaint = new Paint();
		pointerPaint.setAntiAlias(true);
		pointerPaint.setColor(Color.GREEN);
		pointerPaint.setStyle(Paint.Style.FILL);

		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(Color.GRAY);
		strokePaint.setStrokeWidth(DensityUtils.dp2px(2f, getContext()));
		strokePaint.setStyle(Paint.Style.STROKE);
		
		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setColor(Color.GREEN);
		fillPaint.setStyle(Paint.Style.FILL);
		
		textPaint = new Paint();
		textPaint.setTextSize(textSize);
		textPaint.setStrokeWidth(3f);
		textPaint.setAntiAlias(true);
		
		Rect rect = new Rect();
		Paint paint = new Paint();
		paint.getTextBounds("0", 0, 1, rect);
		textHeight = rect.height();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if( !laidOut ) {
			return;
		}
		
		drawTopArc(canvas);
		drawBall(canvas);
		drawSideLines(canvas);
		drawBottomArc(canvas);
		switch( mode ) {
		case 0: drawLeftScale(canvas, Color.BLACK); drawRightScale(canvas, Color.GRAY); break; 
		case 1: drawLeftScale(canvas, Color.GRAY); drawRightScale(canvas, Color.BLACK); break;
		case 2: drawLeftScale(canvas, Color.BLACK); break;
		}
		drawPointer(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		laidOut = true;
		
		width = getWidth();
		height = getHeight();
		
		// Example for a 500x500 view: bigRadius 100, smallRadius 25, centerX 250, baseY 375,
		// pointerSize 90, halfWidth 63.
		bigRadius = Math.min(width, height) / 5;
		smallRadius = bigRadius / 4;
		
		centerX = width / 2;
		baseY = height - bigRadius - smallRadius;
		
		pointerSize = bigRadius*0.9f;
		halfWidth = pointerSize*0.7f;
		
		// Chosen so that full scale, at zero line - 0.75*pointerSize + scaleLength, lands at y =
		// 0.75*halfWidth near the top of the view. With the numbers above, this gives 67.5 + 45 +
		// 47.25 - 375 = -215.25.
		scaleLength = pointerSize*0.75f+pointerSize/2+halfWidth*0.75f-baseY;
		// Recomputed here because setRange may have run while scaleLength was still zero. Equal
		// bounds keep the previous unitHeight. Example: setRange(50, 0) with -215.25 gives -4.305
		// px per unit, so larger values draw higher.
		if( minValue != maxValue ) {
			unitHeight = scaleLength / (minValue-maxValue);
		}
	}
	
	/**
	 * 设置指针颜色
	 */
	public CustomBar setPaintColor(int color) {
		// Takes effect on the next redraw, since nothing here invalidates the view.
		pointerPaint.setColor(color);
		fillPaint.setColor(color);
		return this;
	}

	/**
	 * Starts animating the pointer toward the given value.
	 * 
	 * @param target the value to move to
	 */
	public CustomBar animateTo(int target) {
		// Each frame moves animOffset by 1, so a change of 20 units takes 20 frames, about 500 ms
		// at the 25 ms delay.
		targetValue = target;
		startAnimation();
		return this;
	}
	
	/**
	 * scaleLength comes from onLayout, which recomputes unitHeight from the stored range. If
	 * min equals max, the float division gives infinity or NaN instead of throwing.
	 */
	public CustomBar setRange( int min, int max ) {
		minValue = min;
		maxValue = max;
		unitHeight = scaleLength / (min-max);
		return this;
	}
	
	public CustomBar setMode(int mode) {
		this.mode = mode;
		invalidate();
		return this;
	}
}
