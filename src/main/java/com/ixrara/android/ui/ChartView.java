/*
 * Draws a line chart in onDraw from the string arrays that SetInfo stores before calling
 * invalidate. Every margin, text size and stroke is a dp value multiplied by the screen density.
 * Inside fixed margins, y labels are spread evenly from the bottom of the plot box to its top, and
 * x labels take evenly spaced slots. Each datum is plotted in its x label's slot, scaled against
 * the numeric value of the topmost y label. One Paint is shared by every part, so its alignment
 * and colour are set again before each part is drawn.
 */
package com.ixrara.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Line chart of daily flow: y labels up the left, x labels (days) along the bottom, the data as
 * a line scaled to the top y label, and title plus yearMonth as the caption. Blank data are
 * skipped; there may be fewer data than x labels.
 */
public class ChartView extends View {

	private String[] xLabels = new String[0];
	private String[] yLabels = new String[0];
	private String[] data = new String[0];
	private String title = "";
	private String yearMonth = "";

	// 画笔
	private Paint paint;
	/**
	 * Pixels per dp, read once in the constructor and used for every size below.
	 */
	private float density;

	public ChartView(Context context) {
		this(context, null);
	}

	// 带参数构造器，用于布局xml引用
	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		paint = new Paint();
		paint.setAntiAlias(true);// 开启抗锯齿
		paint.setTextSize(9 * density);
	}

	/**
	 * Keeps the labels, data and caption and redraws. Null arrays (no bill yet) draw as empty.
	 */
	public void SetInfo(String[] xLabels, String[] yLabels, String[] data, String title, String yearMonth) {
		this.xLabels = xLabels == null ? new String[0] : xLabels;
		this.yLabels = yLabels == null ? new String[0] : yLabels;
		this.data = data == null ? new String[0] : data;
		this.title = title;
		this.yearMonth = yearMonth;
		invalidate();
	}

	/** 空白或非数字返回 -1 **/
	private float toValue(String text) {
		try {
			// Surrounding spaces are trimmed first. Negative numbers also come back below zero, so
			// onDraw skips them like blanks, and a null text throws inside the try and gives -1 as
			// well.
			return Float.parseFloat(text.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		// 坐标区域：左边留给y轴标签，下边留给x轴标签，上边留给标题
		float left = 30 * density;
		float right = width - 10 * density;
		float top = 20 * density;
		float bottom = height - 15 * density;

		paint.setColor(Color.GRAY);
		paint.setStrokeWidth(1);
		canvas.drawLine(left, top, left, bottom, paint);
		canvas.drawLine(left, bottom, right, bottom, paint);

		// 标题和年月
		paint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(title + " " + yearMonth, left, top - 8 * density, paint);

		// y轴标签：第0个在原点，最后一个在顶端
		paint.setTextAlign(Paint.Align.RIGHT);
		// With one label or none the step is 0, so a single label sits at the origin. For example,
		// five labels over a 200 px tall box give a step of 50, placing label i at bottom minus
		// 50i.
		float yStep = yLabels.length > 1 ? (bottom - top) / (yLabels.length - 1) : 0;
		for (int i = 0; i < yLabels.length; i++) {
			float y = bottom - i * yStep;
			// The text is right-aligned 3 dp left of the axis, with its baseline 3 dp below the
			// grid line, so 9 dp text sits roughly centred on that line.
			canvas.drawText(yLabels[i], left - 3 * density, y + 3 * density, paint);
			if (i > 0) {
				// Grid lines are light grey, and the colour is set back to grey so the next label
				// keeps the axis colour.
				paint.setColor(Color.LTGRAY);
				canvas.drawLine(left, y, right, y, paint);
				paint.setColor(Color.GRAY);
			}
		}

		// x轴标签（日期）
		paint.setTextAlign(Paint.Align.CENTER);
		// Dividing by length + 1 leaves one empty step at each end. For example, 30 day labels
		// across 310 px give a step of 10, so day i sits at left + 10(i + 1).
		float xStep = (right - left) / (xLabels.length + 1);
		for (int i = 0; i < xLabels.length; i++) {
			canvas.drawText(xLabels[i], left + (i + 1) * xStep, bottom + 11 * density, paint);
		}

		// 数据折线，按最上面的y轴标签缩放
		float max = yLabels.length > 0 ? toValue(yLabels[yLabels.length - 1]) : -1;
		// A top label that is not a positive number gives no scale, and this return also keeps the
		// division below from using zero.
		if (max <= 0) {
			return;
		}
		paint.setColor(Color.rgb(0x33, 0x99, 0xcc));
		paint.setStrokeWidth(2 * density);
		float lastX = -1, lastY = -1;
		// Data past the last x label are not drawn, since they would have no slot.
		for (int i = 0; i < data.length && i < xLabels.length; i++) {
			float value = toValue(data[i]);
			if (value < 0) {
				continue;
			}
			float x = left + (i + 1) * xStep;
			// Values above the top label are clamped to the top edge. With max 100 and a value of
			// 50, the point lies halfway up the box.
			float y = bottom - Math.min(value, max) / max * (bottom - top);
			// lastX keeps the previous drawn point across skipped data, so the line bridges blank
			// days instead of breaking.
			if (lastX >= 0) {
				canvas.drawLine(lastX, lastY, x, y, paint);
			}
			canvas.drawCircle(x, y, 2 * density, paint);
			lastX = x;
			lastY = y;
		}
	}
}
