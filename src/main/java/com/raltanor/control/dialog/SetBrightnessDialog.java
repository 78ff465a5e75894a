/*
 * Lets the user adjust a brightness value for one schedule point and saves it on OK. The
 * constructor's index chooses which entry of the application's schedule list is written, and
 * duties seeds SetBrightnessView. On OK the view's current duty becomes the entry's RGB value
 * through setSchedule. Only indices 1 to 3 are saved; any other value just closes the dialog, as
 * Cancel does.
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
import com.raltanor.control.model.ColorPoint;
import com.raltanor.control.view.SetBrightnessView;

import java.util.List;

/**
 * 设置亮度
 *
 */
@SuppressLint("InflateParams")
public class SetBrightnessDialog extends Dialog
{
	private TextView titleView;
	private SetBrightnessView brightnessView = null;
	/**
	 * Holds -1 until createView copies the constructor's index, which the OK handler reads later.
	 */
	private int brightnessIndex = -1;
	
	public SetBrightnessDialog(Context context, String title, int index, int[] duties)
	{
		super(context, R.style.noTitleDialog);
		
		super.setContentView(createView(context, title, index, duties));
	}
	
	private View createView(Context context, String title, int index, int[] duties)
	{
		brightnessIndex = index;
		// 创建提示框
		View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_set_brightness, null);
		titleView = (TextView)dialogView.findViewById(R.id.titleView);
		titleView.setText(title);
		brightnessView = (SetBrightnessView)dialogView.findViewById(R.id.setBrightnessView);
		brightnessView.setDuties(duties);
		Button okButton = (Button)dialogView.findViewById(R.id.okButton);
		Button cancelButton = (Button)dialogView.findViewById(R.id.cancelButton);
		
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (brightnessIndex >= 1 && brightnessIndex <= 3) {
					// 保存结果
					List<ColorPoint> list = LedApplication.getInstance().getSchedules();
					if (list != null) {
						ColorPoint schedule_param = list.get(brightnessIndex);
						schedule_param.setRgb(brightnessView.getDuty());
						LedApplication.getInstance().setSchedule(brightnessIndex, schedule_param);
					}
				}
				
				dismiss();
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
}
