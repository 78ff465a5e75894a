/*
 * Edits the time of one of five schedule points on a wheel and saves it only if it falls strictly
 * between its neighbours. createView converts the starting seconds into hours and minutes for the
 * wheel, and the wheel listener keeps hour, minute and totalSeconds in step as the user scrolls.
 * On OK, isTimeAllowed compares totalSeconds with the previous and next points in the
 * application's schedule list, treating indices 0 and 4 as neighbours across midnight. An allowed
 * time is written back with setSchedule and closes the dialog, while a rejected one posts a
 * PopWindowDataEvent warning on EventBus and leaves the dialog open.
 */
package com.raltanor.control.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.raltanor.control.LedApplication;
import com.raltanor.control.R;
import com.raltanor.control.bean.eventbus.PopWindowDataEvent;
import com.raltanor.control.model.ColorPoint;
import com.raltanor.control.util.CommonUtils;
import com.raltanor.control.view.wheel.CustomWheelTime;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 设置时间
 *
 */
@SuppressLint("InflateParams")
public class SetTimeDialog extends Dialog
{
	private TextView titleView;
	private CustomWheelTime timeWheel;
	private int hour = 0;
	private int minute = 0;
	/**
	 * Seconds since midnight; it starts as the given time_seconds, but after the first wheel
	 * change it is rebuilt from whole hours and minutes, so any leftover seconds in the starting
	 * value are dropped.
	 */
	private int totalSeconds = 0;
	/**
	 * Position in the schedule list being edited, copied from titleIndex.
	 */
	private int index = -1;
	
	public SetTimeDialog(Context context, String title, int titleIndex, int time_seconds)
	{
		super(context, R.style.noTitleDialog);
		getWindow().setBackgroundDrawableResource(R.color.dialog_transparent);
		
		super.setContentView(createView(context, title, titleIndex, time_seconds));
	}
	
	private View createView(Context context, String title, int titleIndex, int time_seconds)
	{
		index = titleIndex;
		// 创建提示框
		View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_set_time, null);
		titleView = (TextView)dialogView.findViewById(R.id.titleView);
		titleView.setText(getTitleResId(titleIndex));
		
		hour = CommonUtils.getHours(time_seconds);
		minute = CommonUtils.getMinutes(time_seconds);
		totalSeconds = time_seconds;
		timeWheel = (CustomWheelTime)dialogView.findViewById(R.id.mWheelTime);
		timeWheel.setTime(hour, minute, false);
		timeWheel.setOnCustomWheelTimeChangedListener(new CustomWheelTime.OnCustomWheelTimeChangedListener() {		
			@Override
			public void onTimeChanged(CustomWheelTime customWheelTime, int year, int month, int day, int week, int hour_value, int min_value)
			{
				// wheel滚动时回调
				hour = hour_value;
				minute = min_value;
				// For example 6:30 gives 6 * 3600 + 30 * 60 = 23400.
				totalSeconds = hour * 60 * 60 + minute * 60;
			}
		});
		Button okButton = (Button)dialogView.findViewById(R.id.okButton);
		Button cancelButton = (Button)dialogView.findViewById(R.id.cancelButton);
		
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				// Indices outside 0 to 4 make OK do nothing, so the dialog stays open; this
				// includes 5, which still gets a title from getTitleResId.
				if (index >= 0 && index <= 4) {
					// 检查时间
					if (isTimeAllowed(index, totalSeconds)) {
						// 保存时间
						List<ColorPoint> list = LedApplication.getInstance().getSchedules();
						if (list != null) {
							ColorPoint schedule_param = list.get(index);
							schedule_param.setTime(totalSeconds);
							LedApplication.getInstance().setSchedule(index, schedule_param);
						}
						
						dismiss();
					} else {
						// 提示时间错误
						postPopWarning(PopWindowDataEvent.FUNC_SUNRISE_SUNSET_WARNING);
					}
				}
			}	
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				dismiss();
			}	
		});
		
		return dialogView;
	}
	
	/**
	 * Treats the five points as a ring, so index 0's previous point is 4 and index 4's next point
	 * is 0. Both bounds are exclusive, so a time equal to either neighbour is rejected. The
	 * schedule list must have at least five entries.
	 */
	private boolean isTimeAllowed(int curIndex, int curTime)
	{
		int indexPrevious, indexNext;
		
		if (curIndex == 0) {
			indexPrevious = 4;
			indexNext = curIndex + 1;
		} else if (curIndex == 4) {
			indexPrevious = curIndex - 1;
			indexNext = 0;
		} else {
			indexPrevious = curIndex - 1;
			indexNext = curIndex + 1;
		}
		
		List<ColorPoint> list = LedApplication.getInstance().getSchedules();
		int previousTime = list.get(indexPrevious).getTime();
		int nextTime = list.get(indexNext).getTime();
		
		// With previous 21600 (6:00) and next 43200 (12:00), 30000 passes while 21600 and 43200
		// fail.
		if (nextTime >= previousTime) {
			// 比较通用的情况
			if (curTime > previousTime && curTime < nextTime) {
		        return true;
		    }
		} else {
			// 跨天的情况
			if (curTime > previousTime && curTime < 86400) {
				return true;
			}
			if (curTime >= 0 && curTime < nextTime) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * The warning is posted to the default EventBus and the method returns at once; showing it is
	 * left to subscribers.
	 */
	private void postPopWarning(int function)
	{
		PopWindowDataEvent event = new PopWindowDataEvent();
		event.setFunction(function);
		EventBus.getDefault().post(event);
	}
	
	/**
	 * Maps 0 to 5 onto six title strings; any other index falls back to the first.
	 */
	private int getTitleResId(int index)
	{
		if (index == 0) {
			return R.string.dot_set_time_item1;
		} else if (index == 1) {
			return R.string.dot_set_time_item2;
		} else if (index == 2) {
			return R.string.dot_set_time_item3;
		} else if (index == 3) {
			return R.string.dot_set_time_item4;
		} else if (index == 4) {
			return R.string.dot_set_time_item5;
		} else if (index == 5) {
			return R.string.dot_set_time_item6;
		}
		
		return R.string.dot_set_time_item1;
	}
}
