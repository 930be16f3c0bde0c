/*
 * Draws a gauge needle with a drop shadow and a gradient hub, swinging it toward the target given
 * to setValue. animationRunnable moves currentAngle a small step toward targetValue on each run
 * and reposts itself on the handler, so once posted it keeps running until stopAnimation removes
 * it; near the target it jitters slightly. onDraw renders into an offscreen bitmap sized by
 * setMAXWidth, which must be called before the first draw because the bitmap is created only once.
 */
package com.garmetra.edilife.smartplug.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class MeterAnimtion extends View {

	private float dialRadius = 60;		// 表面半徑
	private float needleLength = 45;	// 指針長度
	private float tailLength = 17;		// 指針尾部長度
	/**
	 * In gauge units; onDraw turns it into degrees at 11.25 per unit.
	 */
	private float currentAngle;			// 指針角度
	private float targetValue = 0;		// 目前數值對應角度
	private float bottomOffset;			// 指針中心點的位置
	private float hubRadius;			// 指針中心點圓半徑
	private Paint  needlePaint;			// 指針Paint
	private Paint gradientPaint;		// 中間圓形Paint
	private Paint shadowPaint;			// 陰影部分Paint
	private int shadowOffset = 2;		// 陰影偏移
	/**
	 * Runs counted since the last setValue; from 80 on, the step size changes.
	 */
	private int step;

	private Handler handler = new Handler();
	private int delay = 50;

	private Bitmap bitmap;
	private Canvas bitmapCanvas;
	private boolean bitmapReady;
	private boolean drawing;

	public MeterAnimtion(Context context) {
		super(context);
		needlePaint  = new Paint();
		gradientPaint = new Paint();
		shadowPaint = new Paint();

		initPaints();
	}

	public MeterAnimtion(Context context, AttributeSet attrs) {
		super(context, attrs);
		needlePaint  = new Paint();
		gradientPaint = new Paint();
		shadowPaint = new Paint();

		initPaints();
	}

	public MeterAnimtion(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		needlePaint  = new Paint();
		gradientPaint = new Paint();
		shadowPaint = new Paint();

		initPaints();
	}

	/**
	 * Resetting step makes each new target start with the initial step size.
	 */
	public void setValue(float v) {
		targetValue = v;
		step = 0;
	}

	public Runnable animationRunnable = new Runnable() {

		@Override
		public void run() {

			// Outside a 0.1 band around the target it moves a fixed amount; step/80 and step/100
			// are integer divisions, so for steps 0 to 79 the move is 0.1 on either side of 8, and
			// from 80 on it is 0.2 above 8 and 0.05 at or below 8.
			if (currentAngle < (targetValue - 0.1f)) {
				if (currentAngle > 8){
					currentAngle = currentAngle + (step/80 > 0.1f ? 0.1f : step/100) + .1f;
				}
				else{
					currentAngle = currentAngle + (0.1f - (step/80 > 0.05f ? 0.05f :step/100));
				}

				delay = 40;
				step++;

			} else if (currentAngle > (targetValue + 0.1f)) {
				if (currentAngle > 8){
					currentAngle = currentAngle - ((step/80 > 0.1f  ? 0.1f :step/100) + 0.1f);
				}
				else{
					currentAngle = currentAngle - (0.1f - (step/80 > 0.05f ? 0.05f :step/100));
				}

				delay = 40;
				step++;
			}

			else {

				// Inside the band r is 1 to 12, placing the needle from 0.03 below to 0.08 above
				// the target; higher readings repost sooner.
				int r = (int)((Math.random()*12) + 1);
				if(currentAngle > 12){
					delay = 30;
				}else if (currentAngle > 10){
					delay = 60;
				}
				else{
					delay = 100;
				}
				currentAngle = targetValue -0.04f + (r * 0.01f);

			}
			invalidate();
			handler.postDelayed(animationRunnable, delay);
		};
	};


	private float viewWidth = 500;

	private float viewHeight = 500;

	/**
	 * o lifts the needle pivot above the bottom edge and r is the hub radius; needle length is a
	 * quarter of w minus the fixed tail, so w 400 gives 100 - 17 = 83.
	 */
	public void setMAXWidth(float w, float h, float o, float r) {

		viewWidth = w;
		viewHeight = h;
		bottomOffset = o;
		hubRadius = r;
		dialRadius = w/4;
		tailLength = 17;
		needleLength = dialRadius - tailLength;
	}


	private void initPaints(){
		// 設定指針Paint
		needlePaint.setStrokeWidth(4.0f);
		needlePaint.setColor(Color.parseColor("#EC1C24"));
		needlePaint.setAntiAlias(true);

		// 設定中央圓型Paint
		gradientPaint.setStrokeWidth(4.0f);
		// The gradient runs along the diagonal from the bitmap origin and repeats every 100 px, so
		// the hub's shading depends on where the hub sits.
		Shader linearGradient = new LinearGradient(0, 0, 100, 100, new int[]{0xffffffff, 0xff404042}, null, Shader.TileMode.REPEAT); 
		gradientPaint.setShader(linearGradient); 
		gradientPaint.setAntiAlias(true);

		// 設定陰影Paint
		shadowPaint.setStrokeWidth(4.0f);
		shadowPaint.setColor(Color.parseColor("#55555555"));
		shadowPaint.setAntiAlias(true);
	}
	

	public void stopAnimation(){
		handler.removeCallbacks(animationRunnable);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		super.onLayout(changed, l, t, r, b);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// The drawing flag stops a second frame from starting while one is being built.
		if (drawing) return ;
		drawing = true;
		
		// The bitmap is allocated once at the viewWidth by viewHeight size set through
		// setMAXWidth.
		if (!bitmapReady) {
			try {
				bitmapReady = true;
				bitmap = Bitmap.createBitmap((int)viewWidth, (int)viewHeight, Bitmap.Config.ARGB_8888);
				bitmapCanvas = new Canvas(bitmap);
			} catch (OutOfMemoryError e) {
				bitmapReady = false;
				
				return ;
			}
		}

		// Degrees are the value times 11.25, so 8 is 90 degrees (upright) and 16 is 180.
		double angle = currentAngle*10*1.125f;

		// 計算 指針起始座標
		float x, y, maxWidth, maxHeight;

		// At exactly 0, 90 or 180 degrees the near-zero sine or cosine term is forced to 0 so the
		// needle is exactly vertical or horizontal.
		if (angle == 90) {
			x = 0;

			y = tailLength * (float) Math.sin(angle*Math.PI/180);
			maxWidth = 0;
			maxHeight = needleLength * (float) Math.sin(angle*Math.PI/180);

		} else if (angle == 0 || angle == 180) {
			y = 0;

			x = tailLength * (float) Math.cos(angle*Math.PI/180);
			maxWidth = needleLength * (float) Math.cos(angle*Math.PI/180);
			maxHeight = 0;
		} else {
			x = tailLength * (float) Math.cos(angle*Math.PI/180);
			y = tailLength * (float) Math.sin(angle*Math.PI/180);
			maxWidth = needleLength * (float) Math.cos(angle*Math.PI/180);
			maxHeight = needleLength * (float) Math.sin(angle*Math.PI/180);
		}

		// The tip lies needleLength from the pivot, opposite the tail: 0 degrees points left, 90
		// up, 180 right; the tip is raised 2 px extra.
		float sx = viewWidth/2 - maxWidth;
		float sy = viewHeight - maxHeight - bottomOffset - 2;

		float ex = viewWidth/2 + x;
		float ey = viewHeight - bottomOffset + y;

		// 畫圖 => 指針-陰影 、 指針-本體 、 中心點-陰影 、 中心點-本體
		bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		// Shadow line and shadow hub are drawn first, offset by shadowOffset, so the needle and
		// hub cover them.
		bitmapCanvas.drawLine(sx + shadowOffset, sy + shadowOffset, ex + shadowOffset, ey + shadowOffset, shadowPaint);
		bitmapCanvas.drawLine(sx, sy, ex, ey, needlePaint);
		bitmapCanvas.drawCircle(viewWidth/2 + shadowOffset, viewHeight - bottomOffset + shadowOffset, hubRadius, shadowPaint);
		bitmapCanvas.drawCircle(viewWidth/2, viewHeight - bottomOffset, hubRadius, gradientPaint);

		// 將 繪圖好的Canvas 輸出到 原圖中
		canvas.drawBitmap(bitmap, 0, 0, null);
		
		drawing = false;
	}
}
