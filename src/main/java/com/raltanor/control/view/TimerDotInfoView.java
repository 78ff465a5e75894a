/*
 * Compound row view that inflates its layout into itself and shows one timer point: a time label,
 * a sun icon, and three channel percentages whose icons follow the sea-water flag. setDotInfo
 * refreshes all of these, setChannelInfo only the channel part, and setBackgroundMode highlights
 * the row by its position in a group of three.
 */
package com.raltanor.control.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltanor.control.R;
import com.raltanor.control.util.CommonUtils;

public class TimerDotInfoView extends LinearLayout
{
	private Context context;
	private TextView timeView;
	private ImageView sunIcon;
	private ImageView channelIcon1;
	private ImageView channelIcon2;
	private ImageView channelIcon3;
	private TextView channelText1;
	private TextView channelText2;
	private TextView channelText3;
	
	public TimerDotInfoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		this.context = null;
		initViews(context);
	}
	
	private void initViews(Context context)
	{
		this.context = context;
		
		LayoutInflater inflater = LayoutInflater.from(context);
		// Passing this as root attaches the layout's children to this LinearLayout, so the
		// returned view is this and the lookups below search its own children.
		View view = inflater.inflate(R.layout.timer_dot_info_view, this);
		timeView = (TextView) view.findViewById(R.id.dotTimeView);
		sunIcon = (ImageView) view.findViewById(R.id.dotSunView);
		channelIcon1 = (ImageView) view.findViewById(R.id.channelIconView1);
		channelIcon2 = (ImageView) view.findViewById(R.id.channelIconView2);
		channelIcon3 = (ImageView) view.findViewById(R.id.channelIconView3);
		channelText1 = (TextView) view.findViewById(R.id.channelTextView1);
		channelText2 = (TextView) view.findViewById(R.id.channelTextView2);
		channelText3 = (TextView) view.findViewById(R.id.channelTextView3);
	}
	
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
	}
	
	public void setDotInfo(boolean isSeaWaterMode, int timeInSec, int iconResId, int[] channelsValue)
	{
		// Any negative time, such as -1, shows the moon string instead of a clock time.
		if (timeInSec < 0) {
			timeView.setText(R.string.moon);
		} else {
			String timeText = CommonUtils.formatTime(CommonUtils.getHours(timeInSec), CommonUtils.getMinutes(timeInSec));
			timeView.setText(timeText);
		}
		
		sunIcon.setImageResource(iconResId);
		
		// channelsValue must hold at least three entries, each shown as a whole percent, so 45
		// becomes 45%.
		channelText1.setText(channelsValue[0] + "%");
		channelText2.setText(channelsValue[1] + "%");
		channelText3.setText(channelsValue[2] + "%");
		
		if (isSeaWaterMode) {
			channelIcon1.setImageResource(R.drawable.dot_haishui_brightness1);
			channelIcon2.setImageResource(R.drawable.dot_haishui_brightness2);
			channelIcon3.setImageResource(R.drawable.dot_haishui_brightness3);
		} else {
			channelIcon1.setImageResource(R.drawable.dot_danshui_brightness1);
			channelIcon2.setImageResource(R.drawable.dot_danshui_brightness2);
			channelIcon3.setImageResource(R.drawable.dot_danshui_brightness3);
		}
	}
	
	/**
	 * Same channel update as setDotInfo, but the time label and sun icon keep what they already
	 * show.
	 */
	public void setChannelInfo(boolean isSeaWaterMode, int[] channelsValue)
	{		
		channelText1.setText(channelsValue[0] + "%");
		channelText2.setText(channelsValue[1] + "%");
		channelText3.setText(channelsValue[2] + "%");
		
		 if (isSeaWaterMode) {
			 channelIcon1.setImageResource(R.drawable.dot_haishui_brightness1);
			 channelIcon2.setImageResource(R.drawable.dot_haishui_brightness2);
			 channelIcon3.setImageResource(R.drawable.dot_haishui_brightness3);
		 } else {
			 channelIcon1.setImageResource(R.drawable.dot_danshui_brightness1);
			 channelIcon2.setImageResource(R.drawable.dot_danshui_brightness2);
			 channelIcon3.setImageResource(R.drawable.dot_danshui_brightness3);
		 }
	}
	
	public void setBackgroundMode(boolean isSelected, int posInGroup)
	{
		if (isSelected) {
			// Position 1 takes the left background and 3 the right one, while any other value,
			// including 0 or 2, takes the middle one; unselected rows go transparent.
			if (posInGroup == 1) {
				this.setBackgroundResource(R.drawable.dot_info_view_item_left_bg);
			} else if (posInGroup == 3) {
				this.setBackgroundResource(R.drawable.dot_info_view_item_right_bg);
			} else {
				this.setBackgroundResource(R.drawable.dot_info_view_item_middle_bg);
			}
		} else {
			this.setBackgroundColor(Color.TRANSPARENT);
		}
	}
	
}
