/*
 * Combines six dot info rows, a time editor, a brightness editor and the two schedule drawings
 * into one panel backed by the schedules and fade level held in LedApplication. Clicking a row
 * highlights it and points both editors at that row's index. Brightness edits are written back
 * into the stored schedule and the matching rows, then updateSunViews pushes the current schedules
 * and fade level into SunView and SunGraphView. Row clicks, taps on SunView regions and time
 * clicks are forwarded to the single registered OnTimerControlViewListener.
 */
package com.raltanor.control.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.raltanor.control.LedApplication;
import com.raltanor.control.R;
import com.raltanor.control.model.ColorPoint;
import com.raltanor.control.model.LedDevice;

import java.util.List;

public class TimerControlView extends FrameLayout implements View.OnClickListener, SunView.OnSunViewListener {

	/**
	 * onClick receives row clicks, onDotChanged the region id from SunView (1 to 12), and
	 * onTimeChanged the id from SetTimeView.
	 */
	public interface OnTimerControlViewListener {
		void onClick(View view);
		void onDotChanged(View view, int id);
		void onTimeChanged(View view, int id);
	}
	
	private TimerDotInfoView dot1;
	private TimerDotInfoView dot2;
	private TimerDotInfoView dot3;
	private TimerDotInfoView dot4;
	private TimerDotInfoView dot5;
	private TimerDotInfoView dot6;
	
	private SetTimeView setTimeView;
	private SetBrightnessView setBrightnessView;
	
	private SunView sunView;
	private SunGraphView sunGraphView;
	private PreviewLineView previewLineView;
	
	private Context context;
	private OnTimerControlViewListener listener = null;

	public TimerControlView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}
	
	/**
	 * Highlights exactly one row and sets both editors to its index, 0 to 5; the second
	 * setBackgroundMode argument stays 1 for the first row, 3 for the sixth and 2 for the rest,
	 * whichever row is selected. An id that matches no row changes nothing.
	 */
	private void selectDot(int id) {
		if (id == R.id.dotInfoView1) {
			dot1.setBackgroundMode(true, 1);
			dot2.setBackgroundMode(false, 2);
			dot3.setBackgroundMode(false, 2);
			dot4.setBackgroundMode(false, 2);
			dot5.setBackgroundMode(false, 2);
			dot6.setBackgroundMode(false, 3);
			
			setTimeView.setIndex(0);
			setBrightnessView.setMode(isSeawaterMode(), 0);
		} else if (id == R.id.dotInfoView2) {
			dot1.setBackgroundMode(false, 1);
			dot2.setBackgroundMode(true, 2);
			dot3.setBackgroundMode(false, 2);
			dot4.setBackgroundMode(false, 2);
			dot5.setBackgroundMode(false, 2);
			dot6.setBackgroundMode(false, 3);
			
			setTimeView.setIndex(1);
			setBrightnessView.setMode(isSeawaterMode(), 1);
		} else if (id == R.id.dotInfoView3) {
			dot1.setBackgroundMode(false, 1);
			dot2.setBackgroundMode(false, 2);
			dot3.setBackgroundMode(true, 2);
			dot4.setBackgroundMode(false, 2);
			dot5.setBackgroundMode(false, 2);
			dot6.setBackgroundMode(false, 3);
			
			setTimeView.setIndex(2);
			setBrightnessView.setMode(isSeawaterMode(), 2);
		} else if (id == R.id.dotInfoView4) {
			dot1.setBackgroundMode(false, 1);
			dot2.setBackgroundMode(false, 2);
			dot3.setBackgroundMode(false, 2);
			dot4.setBackgroundMode(true, 2);
			dot5.setBackgroundMode(false, 2);
			dot6.setBackgroundMode(false, 3);

			setTimeView.setIndex(3);
			setBrightnessView.setMode(isSeawaterMode(), 3);
		} else if (id == R.id.dotInfoView5) {
			dot1.setBackgroundMode(false, 1);
			dot2.setBackgroundMode(false, 2);
			dot3.setBackgroundMode(false, 2);
			dot4.setBackgroundMode(false, 2);
			dot5.setBackgroundMode(true, 2);
			dot6.setBackgroundMode(false, 3);

			setTimeView.setIndex(4);
			setBrightnessView.setMode(isSeawaterMode(), 4);
		} else if (id == R.id.dotInfoView6) {
			dot1.setBackgroundMode(false, 1);
			dot2.setBackgroundMode(false, 2);
			dot3.setBackgroundMode(false, 2);
			dot4.setBackgroundMode(false, 2);
			dot5.setBackgroundMode(false, 2);
			dot6.setBackgroundMode(true, 3);

			setTimeView.setIndex(5);
			setBrightnessView.setMode(isSeawaterMode(), 5);
		}
	}

	private void init(Context context) {
		this.context = context;
		
		// Inflating into this frame must come before findViewById, which searches the inflated
		// children.
		LayoutInflater.from(context).inflate(R.layout.timer_control_view, this);
		
		dot1 = (TimerDotInfoView) findViewById(R.id.dotInfoView1);
		dot2 = (TimerDotInfoView) findViewById(R.id.dotInfoView2);
		dot3 = (TimerDotInfoView) findViewById(R.id.dotInfoView3);
		dot4 = (TimerDotInfoView) findViewById(R.id.dotInfoView4);
		dot5 = (TimerDotInfoView) findViewById(R.id.dotInfoView5);
		dot6 = (TimerDotInfoView) findViewById(R.id.dotInfoView6);
		
		dot1.setOnClickListener(this);
		dot2.setOnClickListener(this);
		dot3.setOnClickListener(this);
		dot4.setOnClickListener(this);
		dot5.setOnClickListener(this);
		dot6.setOnClickListener(this);
		
		setTimeView = (SetTimeView) findViewById(R.id.setTimeView);
		setTimeView.setOnTimeViewListener(new SetTimeView.OnTimeClickListener() {
			
			@Override
			public void onTimeClick(View view, int id) {
				if (listener != null) {
					listener.onTimeChanged(view, id);
				}
			}
		});
		
		setBrightnessView = (SetBrightnessView) findViewById(R.id.setBrightnessView);
		setBrightnessView.setOnBrightnessViewListener(new SetBrightnessView.OnDutyChangedListener() {
			
			@Override
			public void onDutyChanged(int id, int[] duty) {
				boolean isSeawater = isSeawaterMode();
				
				// Only ids 1 to 3 and 5 change stored data; any other id just redraws the sun
				// views.
				if (id >= 1 && id <= 3) {
					List<ColorPoint> schedules = LedApplication.getInstance().getSchedules();
					if (schedules != null) {
						// The schedule position equals the editor id, so row id+1 (dot2 to dot4)
						// is the one refreshed below.
						ColorPoint dot = schedules.get(id);
						dot.setRgb(duty);
						
						LedApplication.getInstance().setSchedule(id, dot);
					}
					
					if (id == 1) {
						dot2.setChannelInfo(isSeawater, duty);
					} else if (id == 2) {
						dot3.setChannelInfo(isSeawater, duty);
					} else if (id == 3) {
						dot4.setChannelInfo(isSeawater, duty);
					}
				} else if (id == 5) {
					// The fade level is duty[3], so the array needs at least four entries here;
					// positions 0 and 4 then get {0, fade, 0}, the same form refreshDots builds
					// for the sixth row.
					LedApplication.getInstance().setFadeLevel(duty[3]);
					
					List<ColorPoint> schedules = LedApplication.getInstance().getSchedules();
					if (schedules != null) {
						ColorPoint startPoint = schedules.get(0);
						int[] fadeRgb = new int[] { 0, duty[3], 0 };
						startPoint.setRgb(fadeRgb);
						LedApplication.getInstance().setSchedule(0, startPoint);
						
						ColorPoint endPoint = schedules.get(4);
						endPoint.setRgb(fadeRgb);
						LedApplication.getInstance().setSchedule(4, endPoint);
						
						dot1.setChannelInfo(isSeawater, fadeRgb);
						dot5.setChannelInfo(isSeawater, fadeRgb);
						dot6.setChannelInfo(isSeawater, fadeRgb);
					}
				}
				
				updateSunViews();
			}
		});
		
		sunView = (SunView)findViewById(R.id.sunview);
		sunView.setOnSunViewListener(this);
		
		sunGraphView = (SunGraphView) findViewById(R.id.sunGraphView);
		
		previewLineView = (PreviewLineView) findViewById(R.id.previewLineView);
		
		// Runs after every row and editor is looked up, since selectDot calls into all of them;
		// the first row starts selected.
		selectDot(R.id.dotInfoView1);
		
		refreshDots();
		refreshSunViews();
		
		updateSunViews();
	}

	private boolean isSeawaterMode() {
		// Defaults to true when no device is selected; otherwise the first selected device alone
		// decides.
		boolean isSeawater = true;
		
		if (LedApplication.getInstance().selectedDevices.size() > 0) {
			LedDevice d = LedApplication.getInstance().selectedDevices.get(0);
			isSeawater = LedApplication.getInstance().isSupportedDevice(d);
		}
		
		return isSeawater;
	}
	
	private void refreshDots() {
		List<ColorPoint> schedules = LedApplication.getInstance().getSchedules();
		// Positions 0 to 4 are read below, so a non-empty list must hold at least five points; a
		// null entry leaves its row unchanged.
		if (schedules == null || schedules.size() == 0) {
			return;
		}
		
		int fade = LedApplication.getInstance().getFadeLevel();
		
		boolean isSeawater = isSeawaterMode();
		
		ColorPoint dot1 = schedules.get(0);
		if (dot1 != null) {
			this.dot1.setDotInfo(isSeawater, dot1.getTime(), R.drawable.dot_sun1, dot1.getRgb());
		}
		
		ColorPoint dot2 = schedules.get(1);
		if (dot2 != null) {
			this.dot2.setDotInfo(isSeawater, dot2.getTime(), R.drawable.dot_sun2, dot2.getRgb());
		}
		
		ColorPoint dot3 = schedules.get(2);
		if (dot3 != null) {
			this.dot3.setDotInfo(isSeawater, dot3.getTime(), R.drawable.dot_sun3, dot3.getRgb());
		}
		
		ColorPoint dot4 = schedules.get(3);
		if (dot4 != null) {
			this.dot4.setDotInfo(isSeawater, dot4.getTime(), R.drawable.dot_sun4, dot4.getRgb());
		}
		
		ColorPoint dot5 = schedules.get(4);
		if (dot5 != null) {
			this.dot5.setDotInfo(isSeawater, dot5.getTime(), R.drawable.dot_sun5, dot5.getRgb());
		}
		
		// The sixth row has no time of its own, so it gets -1 and the fade level as its middle
		// channel.
		int[] fadeRgb = new int[] { 0, fade, 0 };
		this.dot6.setDotInfo(isSeawater, -1, R.drawable.moonlight_icon, fadeRgb);
	}
	
	@Override
	public void onClick(View view) {
		// Within this class only the six rows register this listener, so the view id is a row id.
		selectDot(view.getId());
		
		if (listener != null) {
			listener.onClick(view);
		}
	}

	@Override
	public void onSunViewChanged(View view, int id) {
		if (listener != null) {
			listener.onDotChanged(view, id);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	public void hidePreview() {
		previewLineView.setVisibility(View.GONE);
	}
	
	public void showPreview(long elapsedMs) {
		previewLineView.updateCursor(elapsedMs);
		// The cursor moves on every call, but visibility changes only when the line is not already
		// shown.
		if (previewLineView.getVisibility() != View.VISIBLE) {
			previewLineView.setVisibility(View.VISIBLE);
		}
	}
	
	public void refreshAll() {
		// Rows first, then both editors, then the drawings, all reading the same application
		// state.
		refreshDots();
		setTimeView.refreshTime();
		setBrightnessView.refreshView();
		updateSunViews();
	}
	
	public void refreshSunViews() {
		updateSunViews();
	}
	
	/**
	 * Both views write the level into channel 1 of positions 0 and 4 of these points, then
	 * invalidate; nothing happens while the schedules are null.
	 */
	public void updateSunViews() {
		List<ColorPoint> points = LedApplication.getInstance().getSchedules();
		if (points == null) {
			return;
		}
		
		int level = LedApplication.getInstance().getFadeLevel();
		
		sunView.setData(points, level);
		sunGraphView.setData(points, level);
	}
	
	public void setOnTimerControlViewListener(OnTimerControlViewListener listener) {
		this.listener = listener;
	}
}
