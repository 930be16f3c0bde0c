/*
 * Draws a line chart of a float list into two off-screen bitmaps and copies them onto the view's
 * canvas. The first bitmap holds the form area, the grid, the axis labels and the connecting line;
 * the second holds one dot per value and is drawn on top. Paints, bitmaps and margins are built
 * lazily in draw once the view has a size, so colour setters only take effect the next time
 * createBitmaps runs, which refresh forces by clearing dataCanvas. Each normal draw rescales the y
 * axis from the current values through getValueOfY before plotting. With the grid flag set, only
 * the background and horizontal lines are drawn.
 */
package com.garmetra.edilife.ipcam.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.View;

import com.garmetra.edilife.R;
import com.garmetra.edilife.ipcam.page.EnvirSensorHistory;

import java.util.ArrayList;

public class FormView extends View {
	/**
	 * Unit captions for the two axes; a normal draw reads both without a null check, so set them
	 * before the first non-grid draw.
	 */
	private String yUnit;
	private String xUnit;

	/**
	 * Null means the bitmaps and paints must be rebuilt on the next draw.
	 */
	private Canvas dataCanvas;

	private Bitmap dataBitmap;
	private Bitmap gridBitmap;

	/**
	 * The view's own copy of the plotted values: the constructors and setValues copy the elements
	 * rather than keeping the caller's list.
	 */
	private ArrayList<Float> values;
	private int backgroundColor;
	private int pointColor;
	private int lineColor;
	private int backgroundLineColor;
	private int xRowTextColor;
	private int yRowTextColor;
	/**
	 * Seven labels from the top gridline down to "0", filled by getValueOfY; the array's length of
	 * 7 is also the divisor for the label step.
	 */
	private String[] yLabels;
	private int yRowCount;
	private String[] xRowTexts;
	private int xRowCount;
	private float viewWidth;
	private float viewHeight;
	private float leftMargin, rightMargin;
	private float bottomMargin;
	/**
	 * Set by getValueOfY to seven label steps; it is the value plotted at the top edge of the
	 * form.
	 */
	private float maxY;
	private float headroomFactor;
	/**
	 * 0 puts points on the gridlines; 1 and 2 shift points half an interval right; 2 and 3 centre
	 * the x labels between gridlines; any nonzero style adds one x column.
	 */
	private int formStyle = 0;

	private Paint bgPaint;
	private Paint linePaint;
	private Paint yTextPaint;
	private Paint xTextPaint;
	private Paint pointPaint;
	private Paint gridPaint;
	private boolean gridOnly = false;

	public FormView(Context context, int xRow, int yRow) {
		super(context);

		values = new ArrayList<Float>();

		yLabels = new String[] { "0", "0", "0", "0", "0", "0", "0" };
		headroomFactor = 1.2f;
		xRowCount = xRow;
		yRowCount = yRow;
		init();
	}

	/**
	 * @param in
	 *            :float list
	 * @param xRow
	 *            :number of x row
	 * @param yRow
	 *            :number of y row
	 */

	public FormView(Context context, ArrayList<Float> in, int xRow, int yRow) {
		super(context);

		values = new ArrayList<Float>();

		// A null list leaves values empty, so init then fills it with zeros.
		if (in != null) {
			for (int i = 0; i < in.size(); i++) {
				values.add(in.get(i));
			}
		}

		yLabels = new String[] { "0", "0", "0", "0", "0", "0", "0" };
		headroomFactor = 1.2f;
		xRowCount = xRow;
		yRowCount = yRow;
		init();
	}

	/**
	 * @param xRow
	 *            :number of x row
	 * @param yRow
	 *            :number of y row
	 */
	public FormView(Context context, int xRow, int yRow, boolean grid) {
		super(context);

		values = new ArrayList<Float>();

		yLabels = new String[] { "0", "0", "0", "0", "0", "0", "0" };
		headroomFactor = 1.2f;
		xRowCount = xRow;
		yRowCount = yRow;
		gridOnly = grid;
		init();
	}

	/**
	 * FormView init
	 */

	private void init() {
		backgroundColor = Color.WHITE;
		backgroundLineColor = this.getResources().getColor(R.color.page_bg);
		yRowTextColor = this.getResources().getColor(R.color.top_bar_tittle);
		xRowTextColor = Color.parseColor("#6D6E70");
		pointColor = Color.parseColor("#F6921E");
		lineColor = this.getResources().getColor(R.color.top_bar_tittle);

		// An empty list becomes 24 zeros so that the chart still has points to lay out.
		if (values.size() < 1) {

			for (int i = 0; i < 24; i++) {
				values.add(0f);
			}
		}
	}

	/**
	 * Build paints and bitmaps
	 * 
	 * @return is bitmap build success
	 */
	private boolean createBitmaps() {
		// Both sizes are 0 before the first layout pass, which makes this method return false and
		// makes draw skip the chart.
		viewHeight = this.getHeight();
		viewWidth = this.getWidth();

		// Form Background
		bgPaint = new Paint();
		bgPaint.setColor(backgroundColor);

		// Grid Line
		gridPaint = new Paint();
		gridPaint.setColor(backgroundLineColor);
		gridPaint.setStrokeWidth(2);

		// Y Row Text
		yTextPaint = new Paint();
		yTextPaint.setTextSize(18);
		yTextPaint.setColor(yRowTextColor);
		yTextPaint.setAntiAlias(true);

		// X Row Text
		xTextPaint = new Paint();
		xTextPaint.setColor(xRowTextColor);
		xTextPaint.setAntiAlias(true);

		// Point
		pointPaint = new Paint();
		pointPaint.setColor(pointColor);
		pointPaint.setStrokeWidth(1);
		pointPaint.setAntiAlias(true);

		// Line
		linePaint = new Paint();
		linePaint.setColor(lineColor);
		linePaint.setStrokeWidth(2);
		linePaint.setAntiAlias(true);

		if (viewHeight > 0 && viewWidth > 0) {
			try {

				dataBitmap = Bitmap.createBitmap((int) viewWidth, (int) viewHeight, Bitmap.Config.ARGB_8888);

				gridBitmap = Bitmap.createBitmap((int) viewWidth, (int) viewHeight, Bitmap.Config.ARGB_8888);
				dataCanvas = new Canvas(dataBitmap);
			} catch (OutOfMemoryError e) {
				// Running out of memory returns false, so draw paints only the base view this time
				// and retries on the next draw.
				return false;
			}

			// Example for a 600x300 view: left margin 60, right margin 40, bottom margin 20, x
			// text size about 13.3 and y text size 12.
			leftMargin = viewWidth / 10;
			rightMargin = viewWidth / 15;
			bottomMargin = viewHeight / 15;

			xTextPaint.setTextSize(bottomMargin * 2 / 3);
			yTextPaint.setTextSize(leftMargin / 5);

		} else {
			return false;
		}

		return true;
	}

	/**
	 * @param values
	 *            :point data
	 */
	public void setValues(ArrayList<Float> values) {

		if (values == null) {
			return;
		}

		this.values.clear();
		for (int i = 0; i < values.size(); i++) {
			this.values.add(values.get(i));
		}
	}

	/**
	 * Clearing dataCanvas makes the next draw rebuild the paints and bitmaps, so new colours and a
	 * new view size take effect; postInvalidate may be called from a non-UI thread.
	 */
	public void refresh() {
		dataCanvas = null;
		this.postInvalidate();
	}

	@Override
	public void draw(Canvas canvas) {

		super.draw(canvas);

		if (!(dataBitmap != null && gridBitmap != null && dataCanvas != null)) {
			if (!createBitmaps()) {
				return;
			}
		}
		int numX = xRowCount;
		Canvas gridCanvas;
		if (gridOnly) {
			gridCanvas = new Canvas(gridBitmap);
			gridCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
			gridCanvas.drawRect(0, 0, viewWidth, viewHeight - bottomMargin, bgPaint);

			// The spacing divides by 8 whatever yRowCount is, so the line positions match the
			// normal chart.
			float tmpY = (viewHeight - bottomMargin) / 8;
			for (int i = 1; i < yRowCount; i++) {
				gridCanvas.drawLine(0, tmpY * i, viewWidth, tmpY * i, gridPaint);
			}
			canvas.drawBitmap(gridBitmap, 0, 0, null);
		} else {

			if (formStyle != 0) {
				numX++;
			}
			// numX columns give numX-1 intervals between the margins; for example width 600,
			// margins 60 and 40, numX 11 give 50 per interval.
			float xInterval = (viewWidth - (leftMargin + rightMargin)) / (numX - 1);
			float yInterval = (viewHeight - bottomMargin) / 8;

			EnvirSensorHistory.getFormType();

			// This must run before plotting, because it sets maxY and the yLabels that are drawn
			// below.
			getValueOfY();

			dataCanvas = new Canvas(dataBitmap);
			gridCanvas = new Canvas(gridBitmap);

			// Draw form background
			gridCanvas.drawColor(getContext().getResources().getColor(R.color.top_bar_bg));

			gridCanvas.drawRect(0, 0, viewWidth, viewHeight - bottomMargin, bgPaint);

			// Draw Y line and y text
			float xInterval2 = (leftMargin - yTextPaint.measureText(yLabels[0])) * 2 / 3;
			float yStart = yTextPaint.measureText(yLabels[0]);
			Rect textRect = new Rect();
			yTextPaint.getTextBounds(yLabels[0], 0, yLabels[0].length(), textRect);
			for (int i = 1; i < yRowCount; i++) {
				gridCanvas.drawLine(0, yInterval * i, viewWidth, yInterval * i, gridPaint);

				gridCanvas.drawText(yLabels[i - 1], yStart - yTextPaint.measureText(yLabels[i - 1]) + xInterval2, yInterval * i + textRect.height() / 2,
						yTextPaint);

			}
			gridCanvas.drawText(yUnit, xInterval2 + (yStart - yTextPaint.measureText(yUnit)), viewHeight - bottomMargin - 3, yTextPaint);

			// Draw X line and x text

			int height = 0;

			// Labels come from xRowTexts, with "" past the end of that array, or are the column
			// index when no array is set.
			for (int i = 0; i < (numX); i++) {
				gridCanvas.drawLine(leftMargin + xInterval * i, 0, leftMargin + xInterval * i, viewHeight - bottomMargin, gridPaint);

				String xUnitString;
				if (xRowTexts != null) {
					if (i < xRowTexts.length) {
						xUnitString = xRowTexts[i];
					} else {
						xUnitString = "";
					}
				} else {
					xUnitString = i + "";
				}

				if (formStyle == 3 || formStyle == 2) {
					gridCanvas.drawText(xUnitString,
							(leftMargin + xInterval * i + xInterval / 2) - xTextPaint.measureText(i + "") / 2, viewHeight, xTextPaint);
					xTextPaint.getTextBounds(xUnitString, 0, xUnitString.length(), textRect);
					// height keeps the tallest x label so that the x unit can be aligned with it
					// vertically.
					if (height < textRect.height()) {
						height = textRect.height();
					}
				} else {
					gridCanvas.drawText(xUnitString, (leftMargin + xInterval * i) - xTextPaint.measureText(i + "") / 2, viewHeight, xTextPaint);

					xTextPaint.getTextBounds(xUnitString, 0, xUnitString.length(), textRect);
					if (height < textRect.height()) {
						height = textRect.height();
					}
				}

			}

			xTextPaint.getTextBounds(xUnit, 0, xUnit.length(), textRect);
			gridCanvas.drawText(xUnit, viewWidth - rightMargin + xTextPaint.measureText(xUnit) / 2, viewHeight - (textRect.height() - height) / 2,
					xTextPaint);

			if (dataCanvas != null) {
				dataCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
			}

			int valuesSize = values.size();

			float posX;
			float posY;

			// Draw Line & Point
			float[] pts = new float[Math.max(valuesSize - 1, 0) * 2 * 2];
			int ptsIdx = 0;

			for (int i = 0; i < valuesSize; i++) {
				float v = values.get(i);

				// calc
				posX = leftMargin + i * xInterval;
				if (formStyle == 1 || formStyle == 2) {
					posX = posX + xInterval / 2;
				}
				// Zero maps to 7 yIntervals and maxY maps to 0; for example maxY 21 with step 3
				// places a value of 18 at 7y-6y = y, the first gridline, where label 18 is drawn.
				posY = (viewHeight - bottomMargin - yInterval) - ((viewHeight - bottomMargin - yInterval) / maxY) * v;
				if (dataCanvas != null) {
					dataCanvas.drawCircle(posX, posY, yInterval / 6, pointPaint);
				}
				// Only a single value meets the zero-length array, so that case draws its dot and
				// stops; for two or more values the array fits exactly.
				if (pts.length <= ptsIdx + 1) {
					break;
				}

				// inner points are both the end of one segment and the start of the next
				if (i != 0 && i != valuesSize - 1) {
					pts[ptsIdx] = posX;
					pts[ptsIdx + 1] = posY;
					ptsIdx += 2;
				}

				pts[ptsIdx] = posX;
				pts[ptsIdx + 1] = posY;
				ptsIdx += 2;
			}

			// The line goes on the grid bitmap, so the dots on dataBitmap, which is drawn
			// afterwards, sit on top of it.
			gridCanvas.drawLines(pts, linePaint);

			canvas.drawBitmap(gridBitmap, 0, 0, null);
			canvas.drawBitmap(dataBitmap, 0, 0, null);
		}
	}

	/**
	 * Calculate Y text 's value
	 */

	public void getValueOfY() {

		if (values == null) {
			return;
		}

		// Example: a largest value of 13.7 truncates to 13, headroom gives 15.6, the step is
		// ceil(15.6/7) = 3, maxY becomes 21 and the labels are 18, 15, 12, 9, 6, 3, 0.
		maxY = 0;
		// fill y-axis label array
		EnvirSensorHistory.getFormType();
		for (int i = 0; i < values.size(); i++) {
			float temp = values.get(i);
			if (temp > maxY) {
				maxY = (int) temp;
			}
		}
		maxY *= headroomFactor;

		int yStep = (int) Math.ceil((maxY) / yLabels.length);
		// All values at or below zero give a step of 0; forcing it to 1 keeps maxY at 7 or more,
		// since the point mapping divides by maxY.
		if (yStep == 0) {
			yStep = 1;
		}
		maxY = yStep * 7;
		yLabels[0] = yStep * 6 + "";
		yLabels[1] = yStep * 5 + "";
		yLabels[2] = yStep * 4 + "";
		yLabels[3] = yStep * 3 + "";
		yLabels[4] = yStep * 2 + "";
		yLabels[5] = yStep * 1 + "";
		yLabels[6] = "0";

	}

	@Override
	protected void onLayout(boolean change, int left, int top, int right, int bottom) {
		super.onLayout(change, left, top, right, bottom);

	}

	/**
	 * This override does not call super: it only changes the form-area paint, and only from the
	 * next createBitmaps.
	 */
	@Override
	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public void setBackgroundLineColor(int color) {
		backgroundLineColor = color;
	}

	public void setFormStyle(int type) {
		formStyle = type;
	}

	public void setLineColor(int color) {
		lineColor = color;
	}

	public void setPointColor(int color) {
		pointColor = color;
	}

	/**
	 * The x and y row counts are read on every draw, so they apply at the next invalidate.
	 */
	public void setXRow(int row) {
		xRowCount = row;
	}

	public void setXRowTextArray(String[] array) {
		xRowTexts = array;
	}

	public void setXRowTextColor(int color) {
		xRowTextColor = color;
	}

	public void setXUnit(String unit) {
		xUnit = unit;
	}

	public void setYRow(int row) {
		yRowCount = row;
	}

	public void setYRowTextColor(int color) {
		yRowTextColor = color;
	}

	public void setYUnit(String unit) {
		yUnit = unit;
	}
}
