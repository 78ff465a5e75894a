package com.raltanor.control.view.wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * Hour and minute wheels, two framework NumberPickers side by side: hours 0 to 23, minutes 0 to 59.
 * The listener hears each change the user makes. This picker has no date, so year, month, day and
 * week are passed as 0.
 */
public class CustomWheelTime extends LinearLayout implements NumberPicker.OnValueChangeListener {
	private NumberPicker hourPicker;
	private NumberPicker minutePicker;
	private OnCustomWheelTimeChangedListener listener = null;

	public CustomWheelTime(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		hourPicker = addWheel(context, 23);
		minutePicker = addWheel(context, 59);
	}

	private NumberPicker addWheel(Context context, int maxValue) {
		NumberPicker picker = new NumberPicker(context);
		picker.setMinValue(0);
		picker.setMaxValue(maxValue);
		picker.setOnValueChangedListener(this);
		addView(picker);
		return picker;
	}

	/**
	 * The wheels wrap round, so a device's 24:00 shows as 00:00. With notify false the listener is
	 * not told.
	 */
	public void setTime(int hour, int minute, boolean notify) {
		hourPicker.setValue(hour);
		minutePicker.setValue(minute);
		if (notify) {
			onValueChange(hourPicker, hour, hourPicker.getValue());
		}
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		if (listener != null) {
			listener.onTimeChanged(this, 0, 0, 0, 0, hourPicker.getValue(), minutePicker.getValue());
		}
	}

	public void setOnCustomWheelTimeChangedListener(OnCustomWheelTimeChangedListener listener) {
		this.listener = listener;
	}

	public interface OnCustomWheelTimeChangedListener {
		void onTimeChanged(CustomWheelTime customWheelTime, int year, int month, int day, int week, int hour, int minute);
	}
}
