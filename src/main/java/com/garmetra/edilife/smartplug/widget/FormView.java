/*
 * Renders a line chart as an Android view: a grid with value labels on the left, column labels and
 * units along the bottom, and one dot per data value joined by line segments. Bitmaps and paints
 * are built lazily on the first draw once the view has a size, and are rebuilt only when reset()
 * clears the data canvas, so color setters take effect after a reset. Each chart draw first
 * rescales the Y axis from the data through getValueOfY. It then paints the grid, labels and lines
 * into one bitmap and the dots into another, and copies both onto the view canvas. The gridOnly
 * mode paints the background and horizontal lines only.
 */
package com.garmetra.edilife.smartplug.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.View;

import com.garmetra.edilife.R;
import com.garmetra.edilife.smartplug.page.MeterHistoryPage;

import java.math.BigDecimal;
import java.util.ArrayList;

public class FormView extends View {

	private float width, height;	// 圖表的高度跟寬度
	private float leftMargin;		// Y軸文字 單位距離則邊距
	private float bottomMargin;	// X軸文字 單位距離下方距離
	private float rightMargin;	// X軸文字 單位距離右方距離

	/**
	 * gridBitmap holds background, grid, labels and the connecting lines; dataBitmap holds only
	 * the dots and is drawn on top of it.
	 */
	private Bitmap gridBitmap;
	private Canvas dataCanvas;
	private Bitmap dataBitmap;

	private Paint backgroundPaint;		// Form 背景繪圖物件
	private Paint gridPaint;			// Form 直線、橫線物件
	private Paint yTextPaint;			// Form Y軸文字物件
	private Paint xTextPaint;			// Form X軸文字物件
	private Paint pointPaint;			// 資料點繪圖物件
	private Paint linePaint;			// 資料線繪圖物件
	
	private ArrayList<Float> dataList = new ArrayList<Float>();
	
	private float yMax;		// 最大值
	/**
	 * Seven labels, top to bottom, rewritten by getValueOfY; the array length of 7 is also the
	 * step divisor used there.
	 */
	private String [] yLabels = {"0", "0", "0", "0", "0", "0", "0"};

	private String [] xRowTextArray;
	private int xRowCount;
	private int yRowCount;
	
	private String xUnit;
	private String yUnit;

	private float ratio = 1.2f;

	private int backgroundColor;
	private int backgroundLineColor;
	private int yRowTextColor;
	private int xRowTextColor;
	private int pointColor;
	private int lineColor;

	// DataMode
	private int dataMode;
	
	// form Grid
	private boolean gridOnly = false;
	
	/**
	 * Multiplier applied to each value when the form type is 1; it stays 0 with the first two
	 * constructors until setScale is called.
	 */
	private float scale; // 比例
	
	// Form Style
	private int formStyle = 0;
	/**
	 * 0 keeps xRowCount columns and any other style adds one; styles 1 and 2 move dots half a
	 * column right, styles 2 and 3 move the X labels the same way.
	 */
	public void setFormStyle(int style){
		formStyle = style;
	}
	
	public FormView(Context context, int xRow, int yRow) {
		super(context);
		xRowCount = xRow;
		yRowCount = yRow;
		init();
	}
	
	public FormView(Context context, int xRow, int yRow, boolean gridOnly) {
		super(context);
		xRowCount = xRow;
		yRowCount = yRow;
		this.gridOnly = gridOnly;
		init();
	}
	
	/**
	 * Copies the values element by element into the chart's own list; a null list leaves it empty
	 * and init then fills placeholders.
	 */
	public FormView(Context context, ArrayList<Float> dataList, BigDecimal scale, int xRowCount, int yRowCount) {
		super(context);
		this.xRowCount = xRowCount;
		this.yRowCount = yRowCount;
		if (dataList != null) {
			for (int i = 0; i < dataList.size(); i++) {
				this.dataList.add(dataList.get(i));
			}
		}
		this.scale = scale.floatValue();

		init();
	}
	
	

	// 預設值
	private void init() {
		
		// Only colors are chosen here; the paints are created from these values later in
		// setupPaints.
		backgroundColor = Color.WHITE;
		backgroundLineColor = getResources().getColor(R.color.page_bg);
		yRowTextColor = getResources().getColor(R.color.top_bar_tittle);
		xRowTextColor = Color.parseColor("#6D6E70");
		pointColor = Color.parseColor("#F6921E");
		lineColor = getResources().getColor(R.color.top_bar_tittle);

		// 範例值
		if (dataList.size() < 1) {
			// With no data, 24 zero values are used so the chart still shows a flat row of points.
			for (int i = 0; i < 24; i++) {
				dataList.add(0f);
			}
		}
	}

	/**
	 * Returns false when the view has no size yet or a bitmap cannot be allocated; draw then
	 * stops, and since a bitmap stays null it tries again on the next draw.
	 */
	private boolean setupPaints() {
		height = this.getHeight();
		width = this.getWidth();
		
		// 背景Paint 
		backgroundPaint = new Paint();
		backgroundPaint.setColor(backgroundColor);
		
		// 線Paint
		gridPaint = new Paint();
		gridPaint.setColor(backgroundLineColor);
		gridPaint.setStrokeWidth(2);

		// Y軸文字Paint
		yTextPaint = new Paint();
		yTextPaint.setTextSize(18);
		yTextPaint.setColor(yRowTextColor);
		yTextPaint.setAntiAlias(true);
		
		// X軸文字Paint
		xTextPaint = new Paint();
		xTextPaint.setColor(xRowTextColor);
		xTextPaint.setAntiAlias(true);
		
		// 資料點Paint 
		pointPaint = new Paint();
		pointPaint.setColor(pointColor);
		pointPaint.setStrokeWidth(1);
		pointPaint.setAntiAlias(true);
		
		// 資料線Paint
		linePaint = new Paint();
		linePaint.setColor(lineColor);
		linePaint.setStrokeWidth(2);
		linePaint.setAntiAlias(true);
		

		// 背景
		if (height > 0 && width > 0) {
			int w = (int) width;
			int h = (int) height;
			
			try {
				dataBitmap   = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888);
				gridBitmap   = Bitmap.createBitmap( (int)width, (int)height, Bitmap.Config.ARGB_8888);
				dataCanvas = new Canvas(dataBitmap);
			} catch (OutOfMemoryError e) {
				return false;
			}
			
			// Margins are fractions of the size: a 600x300 view gets leftMargin 60, rightMargin 40
			// and bottomMargin 20, giving X text size about 13.3 and Y text size 12.
			leftMargin   = width / 10;
			rightMargin  = width/15;
			bottomMargin  = height/15;

			xTextPaint.setTextSize(bottomMargin*2/3 );
			yTextPaint.setTextSize(leftMargin/5 );
		} else {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Replaces the values with a copy of the list; null is ignored, and the view is not
	 * invalidated here.
	 */
	public void setDataList (ArrayList<Float> list) {
		if (list == null) { return ; }
		dataList.clear();
		
		for (int i = 0; i < list.size(); i ++) {
			this.dataList.add(list.get(i));
		}
	}
	
	public void setScale(float s) {
		this.scale = s;
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
		// Setup runs on the first draw and again after reset() nulls dataCanvas.
		if (dataBitmap == null || gridBitmap == null || dataCanvas == null) {
			if (!setupPaints()) {
				return ;
			}
		}
		
		if (gridOnly) {
			Canvas temp = new Canvas(gridBitmap);
			temp.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			temp.drawRect(0, 0, width, height - bottomMargin, backgroundPaint);

			// The plot height is always split into eight rows; horizontal lines are drawn at rows
			// 1 to yRowCount-1.
			float h = ((height - bottomMargin)) / 8;
			// 水平線
			for (int x = 1; x < (yRowCount) ; x++) {
				temp.drawLine(0, h*x, width, h*x, gridPaint);
			}
			
			// 將 繪圖好的Canvas 輸出到 原圖中
			canvas.drawBitmap(gridBitmap, 0, 0, null);
			return ;
		}
		
		int xRow = xRowCount;
		if (formStyle != 0) xRow ++;
		// With xRow grid lines there are xRow-1 gaps between leftMargin and width-rightMargin,
		// e.g. 500 px and 25 lines give about 20.8 px.
		float w = (width - (leftMargin + rightMargin)) / (xRow - 1);

		float h = ((height - bottomMargin)) / 8;
		
		// form Type
		int formType = MeterHistoryPage.getFormType();
		
		// 取得最大Y的值
		getValueOfY();
		
		// 設置 繪圖canvas
		dataCanvas = new Canvas(dataBitmap);

		// Grid 繪圖canvas
		Canvas temp = new Canvas(gridBitmap);
		temp.drawColor(getContext().getResources().getColor(R.color.top_bar_bg)); // 先 cover 原本的 bitmap
		temp.drawRect(0, 0, width, height - bottomMargin, backgroundPaint);
		
		// Y labels are right-aligned so each ends where the top label yLabels[0] would end, moveA
		// in from the left, and are centred vertically on their line using the text bounds height.
		float moveA =  (leftMargin - yTextPaint.measureText(yLabels[0])) * 2 / 3;
		float moveB = yTextPaint.measureText(yLabels[0]);
		Rect rectU = new Rect();
		yTextPaint.getTextBounds(yLabels[0], 0, yLabels[0].length(), rectU);	// Y單位距底線距離
		
		// 水平線
		for (int x = 1; x < (yRowCount) ; x++) {
				temp.drawLine(0, h*x, width, h*x, gridPaint);
				
				// Line x gets yLabels[x-1], the value (7-x)*t, which is exactly where a data value
				// of that size is plotted.
				String t = yLabels[x - 1];
				float len = yTextPaint.measureText(t);
				
				temp.drawText(yLabels[x - 1], moveB - len + moveA, h*x + rectU.height()/2 , yTextPaint);	// Y 單位							
		}
		// Y 單位
		float len = this.yTextPaint.measureText(yUnit);
		// yUnit must be set before a chart draw; it sits right-aligned 3 px above the bottom of
		// the plot area.
		temp.drawText(yUnit, moveA + (moveB - len), height - bottomMargin - 3, yTextPaint);
		
		Rect rect = new Rect();
		int maxHeight = 0;
		// 垂直線
		for (int x = 0; x < xRow ; x++) {
			temp.drawLine(leftMargin + w*x, 0, leftMargin + w*x, height - bottomMargin, gridPaint);
			
			// Labels come from xRowTextArray when set, blank past its end; otherwise the column
			// index is used.
			String t = "";
			if (xRowTextArray != null) {
				if (x < xRowTextArray.length) {
					t = this.xRowTextArray[x];
				}
			} else {
				t = x + "";			
			}
			
			float cx = leftMargin + w*x;
			if (formStyle == 3 || formStyle == 2) {
				cx =  cx + w/2;
			}
			xTextPaint.getTextBounds(t, 0, t.length(), rect);
			if (maxHeight < rect.height()) maxHeight = rect.height();
			
			// The centring offset is half the width of the index string, not of the label text t.
			float a = xTextPaint.measureText(x + "") / 2;
			temp.drawText(t, cx - a, height, xTextPaint);
		}
		
		// X 單位
		rect = new Rect();
		xTextPaint.getTextBounds(xUnit, 0, xUnit.length(), rect);
		// xUnit must be set before a chart draw; it goes right of the last grid line, with its
		// baseline shifted by half the height difference from the tallest column label.
		temp.drawText(xUnit, width - rightMargin + xTextPaint.measureText(xUnit) / 2 , height - (rect.height() - maxHeight)/2  , xTextPaint);
		
		// 繪製資料
		dataCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		int dataSize = dataList.size();
		// Segment endpoints for drawLines: n values give n-1 segments of four floats, e.g. 24
		// values need 92 floats; inner points are stored twice, ending one segment and starting
		// the next.
		float [] p = new float[Math.max(dataSize - 1, 0) * 2 * 2];

		int idx = 0;
		for (int i = 0; i < dataSize; i++) {
			float value = dataList.get(i);
			if (formType == 1) {
				// Rounded to one decimal after scaling, e.g. 0.347 with scale 10 becomes 3.5.
				value = Math.round(value * scale * 10) / 10F;
			}
			float x = leftMargin + i * w;
			if (formStyle == 1 || formStyle == 2) { 
				x =  x + w/2;
			}

			// Value 0 lands on row 7 and yMax (7t) on the top edge: with h 30 and t 3, value 9
			// lands at 210 - 10*9 = 120, row 4, beside the label 9.
			float y = (height - bottomMargin - h) - ((height - bottomMargin - h)/yMax) * value;
			dataCanvas.drawCircle(x, y, h/6, pointPaint);
			
			// Stops once the array is full; with a single value the array is empty, so only the
			// dot is drawn.
			if (p.length <= (idx + 1)) {
				break;
			}
			if (i == 0 || i == dataSize -1) {
				p[idx++] = x;
				p[idx++] = y;
			} else {
				p[idx++] = x;
				p[idx++] = y;
				p[idx++] = x;
				p[idx++] = y;
			}
		}
		
		// Lines go onto the grid bitmap, so the dots from dataBitmap, copied afterwards, cover
		// them.
		temp.drawLines(p, linePaint);
		
		// 將 繪圖好的Canvas 輸出到 原圖中
		canvas.drawBitmap(gridBitmap, 0, 0, null);
		canvas.drawBitmap(dataBitmap, 0, 0, null);
	}
	
	/**
	 * Forces setupPaints on the next draw, rebuilding paints with the current colors and bitmaps
	 * at the current size.
	 */
	public void reset() {
		dataCanvas = null;
		invalidate();
	}

	public int getDataMode() {
		return dataMode;
	}

	/**
	 * The largest value, scaled for form type 1 and truncated to an integer, is split into seven
	 * integer steps t = ceil(max/7), at least 1: max 20 gives t 3, yMax 21 and labels 18, 15, 12,
	 * 9, 6, 3, 0; if no value is above 0, t is 1.
	 */
	public void getValueOfY(){
			if (dataList == null) return;
			yMax = 0;
			int formType = MeterHistoryPage.getFormType();
			for (int i = 0; i < dataList.size(); i++) {
				float value = dataList.get(i);
				if (formType == 1) { // 圖表Y軸 找 data 最大值
					value = (int)(value * scale); 
				}
				if(value > yMax) yMax = (int)value;
			}
			
			int t = (int) Math.ceil(yMax / yLabels.length);
			if (t == 0) t = 1;

			yMax = t * 7;
			yLabels[0] = (t * 6) + "";
			yLabels[1] = (t * 5) + "";
			yLabels[2] = (t * 4) + "";
			yLabels[3] = (t * 3) + "";
			yLabels[4] = (t * 2) + "";
			yLabels[5] = (t * 1) + "";
			yLabels[6] = 0 + "";
	}


	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}



	/**
	 * Overrides View's method without calling it, so it only sets the chart fill, applied at the
	 * next paint setup.
	 */
	@Override
	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public void setBackgroundLineColor(int backgroundLineColor) {
		this.backgroundLineColor = backgroundLineColor;
	}

	public void setDataMode(int dataMode) {
		this.dataMode = dataMode;
	}

	public void setLineColor(int lineColor) {
		this.lineColor = lineColor;
	}

	public void setPointColor(int pointColor) {
		this.pointColor = pointColor;
	}

	public void setXRow(int xRow) {
		xRowCount = xRow;
	}

	public void setXRowTextArray(String[] xRowTextArray) {
		this.xRowTextArray = xRowTextArray;
	}

	public void setXRowTextColor(int xRowTextColor) {
		this.xRowTextColor = xRowTextColor;
	}

	public void setXUnit(String xUnit) {
		this.xUnit = xUnit;
	}

	public void setYRow(int yRow) {
		yRowCount = yRow;
	}

	public void setYRowTextColor(int yRowTextColor) {
		this.yRowTextColor = yRowTextColor;
	}

	public void setYUnit(String yUnit) {
		this.yUnit = yUnit;
	}
}
