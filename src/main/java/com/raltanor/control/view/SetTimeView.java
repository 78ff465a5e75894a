/*
 * Shows one labelled row for a schedule slot chosen by index 0 to 5 and reports taps on it.
 * setIndex checks the index, fills the text through refreshTime and hides the tappable time area
 * for index 5. Slots 0 to 4 show the stored schedule time as hours and minutes, while slot 5 shows
 * the fade level as a percent. A tap passes this view and its index to the single listener.
 */
package com.raltanor.control.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltanor.control.LedApplication;
import com.raltanor.control.R;
import com.raltanor.control.model.ColorPoint;
import com.raltanor.control.util.CommonUtils;

import java.util.List;

public class SetTimeView extends LinearLayout implements OnClickListener{
	private Context context = null;
	private OnTimeClickListener listener = null;
	
	private TextView titleText;
	private TextView timeText;
	private View timeLayout;
	
	/**
	 * Slot shown; it stays 0 until setIndex accepts a value, and refreshTime reads it.
	 */
	private int index = 0;
	
	public SetTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
	
	private void init(Context context) {
		this.context = context;
		
		View view = LayoutInflater.from(context).inflate(R.layout.set_time_view, this);
		titleText = (TextView)view.findViewById(R.id.titleView);
		timeText = (TextView)view.findViewById(R.id.timeView);
		timeLayout = view.findViewById(R.id.timeLayoutView);
		timeLayout.setOnClickListener(this);
	}
	
	private void updateTitle(int index) {
		// Indexes outside 0..5 leave the title unchanged; setIndex keeps such values from reaching
		// here.
		if (index == 0) {
			titleText.setText(R.string.dot_set_time_item1);
		} else if (index == 1) {
			titleText.setText(R.string.dot_set_time_item2);
		} else if (index == 2) {
			titleText.setText(R.string.dot_set_time_item3);
		} else if (index == 3) {
			titleText.setText(R.string.dot_set_time_item4);
		} else if (index == 4) {
			titleText.setText(R.string.dot_set_time_item5);
		} else if (index == 5) {
			titleText.setText(R.string.dot_set_time_item6);
		}
	}
	
	public void refreshTime() {
		if (index == 5) {
			int level = LedApplication.getInstance().getFadeLevel();
			timeText.setText(new StringBuilder().append(level).append("%").toString());
		} else {
			List<ColorPoint> schedules = LedApplication.getInstance().getSchedules();
	        // Only emptiness is checked, so the list must hold an entry at index; a null list, an
	        // empty list or a null point leaves the earlier text in place.
	        if (schedules != null && schedules.size() > 0) {
	        	ColorPoint colorPoint = schedules.get(index);
		        if (colorPoint != null) {
		        	int h = CommonUtils.getHours(colorPoint.getTime());
		        	int m = CommonUtils.getMinutes(colorPoint.getTime());
		        	timeText.setText(CommonUtils.formatTime(h, m));
		        }	
	        }
		}
		updateTitle(index);
	}
	
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
        if (viewId == R.id.timeLayoutView) {
        	if (listener != null) {
			    listener.onTimeClick(this, index);
			}
        }		
	}
	
	@Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
	
	public void setIndex(int index) {
		// Invalid indexes are dropped without changing the current slot or its text.
		if (index < 0 || index > 5)
			return;
		
		this.index = index;
		
		refreshTime();
		
		if (this.index == 5) {
			timeLayout.setVisibility(View.INVISIBLE);
		} else {
			timeLayout.setVisibility(View.VISIBLE);
		}
	}
	
	public void setOnTimeViewListener(OnTimeClickListener listener) {
		this.listener = listener;
	}
	
	public interface OnTimeClickListener {
		public void onTimeClick(View view, int index);
	}
}
