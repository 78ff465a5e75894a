/*
 * Draws the schedule as six filled circles: five spaced along the upper half of a circle from its
 * left end to its right end, and a sixth at that circle's center on the baseline. The middle three
 * circles are split by a horizontal line, with channel values above it and the time below it. The
 * two end circles show their time, and the sixth shows the brightness level. onMeasure sizes the
 * arc to the view width, onDraw recomputes the circle centers on each pass and labels them from
 * the points stored by setData, and a tap resolves to a numbered half-circle region that reaches
 * the listener through a Handler message.
 */
package com.raltanor.control.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.raltanor.control.model.ColorPoint;
import com.raltanor.control.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class SunView extends View {
	public interface OnSunViewListener {
		void onSunViewChanged(View view, int id);
	}

	
	/**
	 * Created with the no-argument Handler constructor, so messages run on the looper of the
	 * thread that constructs the view; what 1 carries the tapped id as an Integer.
	 */
	private final class DelayHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1 && listener != null) {
				listener.onSunViewChanged(SunView.this, (Integer) msg.obj);
			}
		}
		
	}
	
	private int accentColor;
	/**
	 * Both margins are overwritten with 40dp in initPaints and again in onMeasure.
	 */
	private int marginX = 30;
	private int marginY = 30;
	
	private int radius;
	private int dotRadius;
	
	/**
	 * Circle centers are filled in onDraw, so hitTestId and drawLabels work from the last drawn
	 * layout, which is all zeros before the first draw.
	 */
	private int[] pointXs = new int[6];
	private int[] pointYs = new int[6];
	
	private Paint circlePaint;
	private Paint fillPaint;
	private Paint linePaint;
	private Paint textPaint;
	private Paint subTextPaint;
	private Paint hourPaint;
	
	private int viewWidth;
	private int brightness = 5;
	
	private float touchX;
	private float touchY;
	
	private boolean touching = false;
	
	/**
	 * Point i reports topIds[i] for its upper half and bottomIds[i] for its lower half, so the ids
	 * run from 1 to 12 in pairs.
	 */
	private int[] topIds = new int[] { 1, 3, 5, 7, 9, 11 };
	private int[] bottomIds = new int[] { 2, 4, 6, 8, 10, 12 };
	
	private List<ColorPoint> dots = new ArrayList<ColorPoint>();
	
	private OnSunViewListener listener = null;
	private DelayHandler handler = new DelayHandler();
	
	public SunView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	private void drawLabels(Canvas canvas) {
		// 绘制数字文本
		for (int i = 1; i < dots.size() - 1; i++) {
			ColorPoint dot = dots.get(i);
			int[] pwm = dot.getRgb();
			
			String text = pwm[0] + "/" + pwm[1] + "/" + pwm[2];
			
			int textLeft = pointXs[i] - (int) (textPaint.measureText(text) / 2);
			int textTop = pointYs[i] - (dotRadius - measureTextHeight(text, textPaint)) / 2;
			canvas.drawText(text, textLeft, textTop, textPaint);
			
			// 绘制时刻文本
			String timeText = CommonUtils.formatTime(CommonUtils.getHours(dot.getTime()), CommonUtils.getMinutes(dot.getTime()));
			
			int subTextLeft = pointXs[i] - (int) (subTextPaint.measureText(timeText) / 2);
			int subTextTop = pointYs[i] + (dotRadius - measureTextHeight(timeText, subTextPaint)) / 2 + measureTextHeight(timeText, subTextPaint) * 2 / 3;
			canvas.drawText(timeText, subTextLeft, subTextTop, subTextPaint);
		}
		
		// 绘制时刻文本
		for (int i = 0; i < dots.size(); i += 4) {
			ColorPoint dot = dots.get(i);
			
			String text =  CommonUtils.formatTime(CommonUtils.getHours(dot.getTime()), CommonUtils.getMinutes(dot.getTime()));
			
			int textLeft = pointXs[i] - (int) (hourPaint.measureText(text) / 2);
			int textTop = pointYs[i] + measureTextHeight(text, hourPaint) / 2;
			canvas.drawText(text, textLeft, textTop, hourPaint);
		}
		
		// 绘制色温文本
		String text = brightness + "%";
		
		int textLeft = pointXs[pointXs.length - 1] - (int) (hourPaint.measureText(text) / 2);
		int textTop = pointYs[pointXs.length - 1] + measureTextHeight(text, hourPaint) / 2;
		canvas.drawText(text, textLeft, textTop, hourPaint);
	}
	
	private int measureTextHeight(String text, Paint paint) {
		Rect rect = new Rect();
		paint.getTextBounds(text, 0, text.length(), rect);
		return rect.height();
	}

	public SunView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		initPaints(context, attrs);
	}

	private void initPaints(Context context, AttributeSet attrs) {

		accentColor = 0xffff0000;

		marginX = CommonUtils.dpToPx(getContext(), 40);
		marginY = CommonUtils.dpToPx(getContext(), 40);
		// Starting radius only; onMeasure replaces it with a value derived from the view width.
		radius = CommonUtils.dpToPx(getContext(), 150);
		dotRadius = (int) CommonUtils.dpToPx(getContext(), 30);

		circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		circlePaint.setColor(0xff00ff00);

		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(0xffffff00);

		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setColor(0xff0000ff);

		// 初始化文本Paint
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(0xffff0000);
		textPaint.setTextSize(CommonUtils.dpToPx(context, 11)); // 字体大小

		subTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		subTextPaint.setColor(0xff0000ff);
		subTextPaint.setTextSize(CommonUtils.dpToPx(context, 11)); // 字体大小
		
		hourPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		hourPaint.setColor(0xff0000ff);
		hourPaint.setTextSize(CommonUtils.dpToPx(context, 14)); // 字体大小
	}

	/**
	 * Checks the square of side 2*dotRadius around each of the six centers in order, and a touch
	 * exactly level with a center counts as its upper half; returns 0 when nothing is hit. For
	 * example, a tap just above point 2's center returns 5.
	 */
	private int hitTestId(float x, float y) {
		for (int i = 0; i < topIds.length; i++) {
			if (x >= pointXs[i] - dotRadius && x <= pointXs[i] + dotRadius && y >= pointYs[i] - dotRadius && y <= pointYs[i]) {
				return topIds[i];
			}
			if (x >= pointXs[i] - dotRadius && x <= pointXs[i] + dotRadius && y >= pointYs[i] && y <= pointYs[i] + dotRadius) {
				return bottomIds[i];
			}
		}
		
		return 0;
	}
	
	private void sendDelayedMessage(int what, Object obj, long delay) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = obj;
		// Removing pending messages with the same what first means that, of several queued taps,
		// only the latest is delivered.
		handler.removeMessages(msg.what);
		handler.sendMessageDelayed(msg, delay);
	}
	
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
		// Shown as the sixth label, and also written into channel 1 of list positions 0 and 4
		// below.
		this.brightness = level;
		
		for (int index = 0; index < schedules.size(); index++) {
			ColorPoint dot = schedules.get(index);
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
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Drops any tap message still queued, so the listener is not called after detach.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		pointXs[0] = marginX;
		pointYs[0] = marginY + radius;
		
		// Point 1 sits at 135 degrees on the arc; with radius 420, cos and sin of 45 degrees give
		// an offset of 296 after the int cast.
		pointXs[1] = marginX + radius - (int) (radius * Math.cos(Math.PI / 4));
		pointYs[1] = marginY + radius - (int) (radius * Math.sin(Math.PI / 4));
		
		pointXs[2] = marginX + radius;
		pointYs[2] = marginY;
		
		pointXs[3] = marginX + radius + (int) (radius * Math.cos(Math.PI / 4));
		pointYs[3] = pointYs[1];
		
		// Point 4 is the right end of the arc, two radii right of the left end at the same height.
		pointXs[4] = marginX + radius + radius;
		pointYs[4] = pointYs[0];
		
		// The sixth point is the arc's center on the baseline.
		pointXs[5] = pointXs[2];
		pointYs[5] = pointYs[0];
		
		// 绘制圆点
		for (int i = 0; i < pointXs.length; i++) {
			canvas.drawCircle(pointXs[i], pointYs[i], dotRadius, fillPaint);
		}
		
		// 绘制水平线
		for (int i = 1; i < pointXs.length - 2; i++) {
			canvas.drawLine(pointXs[i] - dotRadius, pointYs[i], pointXs[i] + dotRadius, pointYs[i], linePaint);
		}
		
		drawLabels(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		viewWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		
		marginX = CommonUtils.dpToPx(getContext(), 40);
		marginY = CommonUtils.dpToPx(getContext(), 40);
		
		// The arc spans the width between the margins, and the height holds one radius plus both
		// margins: a width of 1080 with 120 px margins gives radius 420 and height 660.
		radius = (viewWidth - marginX * 2) / 2;
		setMeasuredDimension(viewWidth, marginY * 2 + radius);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			touchX = event.getX();
			touchY = event.getY();
			touching = true;
			break;
		case MotionEvent.ACTION_UP:
			if (touching) {
				touching = false;
				// The hit test uses the position saved at ACTION_DOWN, not where the finger
				// lifted.
				int id = hitTestId(touchX, touchY);
				if (id > 0) {
					sendDelayedMessage(1, id, 0);
				}
			}
			break;
		}

		// Returning true for every event keeps the gesture, so ACTION_UP reaches this view.
		return true;
	}

	public void setOnSunViewListener(OnSunViewListener listener) {
		this.listener = listener;
	}
}
