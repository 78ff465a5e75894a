/*
 * Plots a 24-hour chart of three channel values for a list of schedule points. Time in seconds of
 * the day (0 to 86400) runs along the x axis, and each value, read as a percentage from 0 to 100,
 * runs up the y axis, with one colored polyline per channel. setData stores the points and
 * invalidates the view, and onMeasure fixes the plot rectangle from the measured size. onDraw then
 * draws the axes and ticks first and the curves on top of them. The curves join consecutive
 * points, split any segment that passes midnight into two pieces, and close the day from the last
 * point back to the first.
 */
package com.raltanor.control.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.raltanor.control.R;
import com.raltanor.control.model.ColorPoint;
import com.raltanor.control.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class SunGraphView extends View {

	private Paint axisPaint = new Paint();
	private Paint labelPaint = new Paint();
	private Paint pointPaint = new Paint();
	/**
	 * The three channel paints color the lines for rgb indexes 0, 1 and 2; getLinePaint makes that
	 * mapping.
	 */
	private Paint linePaint1 = new Paint();
	private Paint linePaint2 = new Paint();
	private Paint linePaint3 = new Paint();
	
	private int viewWidth;
	private int viewHeight;
	/**
	 * Replaced by 20dp in init, and applied on all four sides, with the label width added on the
	 * left.
	 */
	private int padding = 40;
	private Context context;
	/**
	 * Points are kept in list order, and drawCurves joins neighbours, so list order is the drawing
	 * order; nothing sorts by time.
	 */
	private List<ColorPoint> dots = new ArrayList<ColorPoint>();
	
	/**
	 * Plot rectangle in view pixels, computed in onMeasure; it stays zero until the first measure
	 * pass.
	 */
	private int graphLeft = 0;
	private int graphRight = 0;
	private int graphTop = 0;
	private int graphBottom = 0;

	public SunGraphView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		init(context, attributeSet, 0);
	}
	
	private int dpToPx(float dp) {
		return CommonUtils.dpToPx(context, dp);
	}
	
	private void drawCurves(Canvas canvas) {
		int x1 = 0;
		int y1 = 0;
		int x, y;
		
		int len = graphRight - graphLeft;
		// Pixels per second of the day: for an 864 px wide plot this is 0.01, so 12:00 (43200 s)
		// lands 432 px right of graphLeft.
		double factorX = len * 1.0f / 86400.0f;
		
		int height = graphBottom - graphTop;
		// Pixels per percent; values are drawn upward from graphBottom, so every y is subtracted
		// from it.
		double factorY = height * 1.0f / 100.0f;

		// Joins point i to point i+1; with fewer than two points the body never runs.
		for (int i = 0; i < dots.size() - 1; i++) {
			ColorPoint from = dots.get(i);
			ColorPoint next = dots.get(i + 1);
			
			int[] rgb0 = from.getRgb();
			int[] rgb1 = next.getRgb();
			
			int t0 = from.getTime();
			int t1 = next.getTime();
			
			// A later or equal time gives one straight segment per channel.
			if (t1 >= t0) {
				for (int j = 0; j < 3; j++) {
					x1 = (int) (t0 * factorX);
					y1 = (int) (rgb0[j] * factorY);
					x = (int) (t1 * factorX);
					y = (int) (rgb1[j] * factorY);
					canvas.drawLine(graphLeft + x1, graphBottom - y1, graphLeft + x, graphBottom - y, getLinePaint(j));
				}
			} else {
				// 跨过零点，分两段绘制
				for (int j = 0; j < 3; j++) {
					// v is the number of seconds from t0 forward across midnight to t1, and k is
					// the value change per second over that span: t0 = 79200 (22:00) and t1 = 7200
					// (02:00) give v = 14400, and going from 80 to 20 gives k = -60/14400.
					int v = 86400 - t0 + t1;
					double k = 1.0f * (rgb1[j] - rgb0[j]) / v;
					
					x1 = (int) (t0 * factorX);
					y1 = (int) (rgb0[j] * factorY);
					// This is the change reached at midnight, in pixels; in the example k * 7200 =
					// -30, so both pieces meet at the height of 50, ending at graphRight and
					// restarting at graphLeft at the same midY.
					y = (int) (k * (86400 - t0) * factorY);
					int midY = graphBottom - y1 - y;
					canvas.drawLine(graphLeft + x1, graphBottom - y1, graphRight, midY, getLinePaint(j));
					
					x = (int) (t1 * factorX);
					y = (int) (k * t1 * factorY);
					canvas.drawLine(graphLeft, midY, graphLeft + x, midY - y, getLinePaint(j));
				}
			}
		}
		
		// The closing segment needs the first and the last point.
		if (dots.isEmpty()) {
			return;
		}
		
		ColorPoint from = dots.get(0);
		ColorPoint to = dots.get(dots.size() - 1);
		
		int[] rgb1 = from.getRgb();
		int[] rgb2 = to.getRgb();
		
		int t1 = from.getTime();
		int t2 = to.getTime();
		
		// When the first point is not earlier than the last, a direct line runs from the last
		// point back to the first; with a single point both ends coincide.
		if (t1 >= t2) {
			for (int j = 0; j < 3; j++) {
				x1 = (int) (t2 * factorX);
				y1 = (int) (rgb2[j] * factorY);
				x = (int) (t1 * factorX);
				y = (int) (rgb1[j] * factorY);
				canvas.drawLine(graphLeft + x1, graphBottom - y1, graphLeft + x, graphBottom - y, getLinePaint(j));
			}
		} else {
			// When the first point is earlier than the last, each end is held flat: from graphLeft
			// to the first point at its value, and from the last point to graphRight at its value.
			for (int j = 0; j < 3; j++) {
				x1 = 0;
				y1 = (int) (rgb1[j] * factorY);
				x = (int) (t1 * factorX);
				y = (int) (rgb1[j] * factorY);
				canvas.drawLine(graphLeft + x1, graphBottom - y1, graphLeft + x, graphBottom - y, getLinePaint(j));
				
				x1 = (int) (t2 * factorX);
				y1 = (int) (rgb2[j] * factorY);
				y = (int) (rgb2[j] * factorY);
				canvas.drawLine(graphLeft + x1, graphBottom - y1, graphRight, graphBottom - y, getLinePaint(j));
			}
		}
	}

	private void drawAxes(Canvas canvas) {

		// 绘制坐标轴
		canvas.drawLine(graphLeft, graphBottom, graphLeft, graphTop, axisPaint);
		canvas.drawLine(graphLeft, graphBottom, graphRight, graphBottom, axisPaint);
		
		int windowX = graphLeft;
		int windowY = graphBottom;

		float x = 0;
		float y = 0;

		// 绘制坐标轴刻度
		int len = (graphRight - graphLeft) / 12;
		// Thirteen ticks split the width into twelve two-hour steps labelled 0 to 24; the step is
		// an integer division, so the 24 tick can sit up to 11 px left of graphRight.
		for (int i = 0; i < 13; i++) { // X轴
			x = windowX + i * len; // 刻度点坐标
			y = windowY; // 刻度点坐标
			canvas.drawPoint(x, windowY, pointPaint); // 绘制刻度点
			String text = new StringBuilder().append(i * 2).toString();
			float textWidth = labelPaint.measureText(text); // 测量文本的宽度
			canvas.drawText(text, x - textWidth / 2, y + dpToPx(20), labelPaint); // 绘制文本
		}
		len = (graphBottom - graphTop) / 5;
		// Five labels in 20% steps with no label at zero, right-aligned 10dp left of the axis and
		// shifted down 5dp to sit near their level.
		for (int i = 0; i < 5; i++) { // Y轴
			x = windowX; // 刻度点坐标
			y = windowY - (i + 1) * len; // 文本的Y坐标
			String text = new StringBuilder().append((i + 1) * 20).append("%").toString();
			float textWidth = labelPaint.measureText(text); // 测量文本的宽度
			canvas.drawText(text, x - dpToPx(10) - textWidth, y + dpToPx(5), labelPaint); // 绘制文本
		}
	}


	private Paint getLinePaint(int index) {
		if (index == 0) {
			return linePaint1;
		} else if (index == 1) {
			return linePaint2;
		} else if (index == 2) {
			return linePaint3;
		}
		// Any index other than 0, 1 or 2 also gets the first channel paint.
		return linePaint1;
	}

	private void init(Context context, AttributeSet attributeSet, int defStyleAttr) {
		// Must be assigned before the first dpToPx call, because dpToPx reads this field.
		this.context = context;
		
		padding = dpToPx(20);

		axisPaint.setColor(Color.BLACK);
		axisPaint.setStrokeWidth(dpToPx(1)); // 线的粗细
		axisPaint.setAntiAlias(true); // 防锯齿

		labelPaint.setColor(Color.BLUE);
		labelPaint.setStrokeWidth(dpToPx(1));
		labelPaint.setTextSize(dpToPx(13)); // 字体大小
		labelPaint.setAntiAlias(true);

		pointPaint.setColor(Color.BLUE);
		pointPaint.setStrokeWidth(dpToPx(2.5f)); // 点的大小
		pointPaint.setAntiAlias(true);

		linePaint1.setColor(getResources().getColor(R.color.sun_graph_view_line1));
		linePaint1.setStrokeWidth(dpToPx(1.5f));
		linePaint1.setAntiAlias(true);
		
		linePaint2.setColor(getResources().getColor(R.color.sun_graph_view_line2));
		linePaint2.setStrokeWidth(dpToPx(1.5f));
		linePaint2.setAntiAlias(true);
		
		linePaint3.setColor(getResources().getColor(R.color.sun_graph_view_line3));
		linePaint3.setStrokeWidth(dpToPx(1.5f));
		linePaint3.setAntiAlias(true);
	}
	
	/**
	 * Replaces the entry at the given index, or appends when the index is at or past the end, so a
	 * gap in indexes puts the point in the next free list slot; exceptions are printed and the
	 * point is dropped.
	 */
	private void setDot(int index, int time, int[] rgb) {
		try {
			ColorPoint dot = new ColorPoint();
			dot.update(index, time, rgb);
			
			if (index < dots.size()) {
				dots.set(index, dot);
			} else {
				dots.add(dot);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置亮度刻度
	 */
	public void setData(List<ColorPoint> schedules, int level) {
		for (int index = 0; index < schedules.size(); index++) {
			ColorPoint dot = schedules.get(index);
			// List positions 0 and 4 get the level written into channel 1 of the array from getRgb
			// before storing; every other point keeps its own values.
			if (index == 0 || index == 4) {
				int[] rgb = dot.getRgb();
				rgb[1] = level;
				
				setDot(dot.getIndex(), dot.getTime(), rgb);
			} else {
				setDot(dot.getIndex(), dot.getTime(), dot.getRgb());
			}
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		drawAxes(canvas);
		drawCurves(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		viewWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = View.MeasureSpec.getSize(heightMeasureSpec);
		
		// The left edge leaves room for the widest y label, "100%", measured with the label paint.
		graphLeft = padding + (int) labelPaint.measureText("100%");
		graphRight = viewWidth - padding;
		graphTop = padding;
		graphBottom = viewHeight - padding;
	}

}
