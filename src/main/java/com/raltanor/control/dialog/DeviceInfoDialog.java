/*
 * Shows a device's identity in a dialog with a single cancel button. createView puts the alias in
 * the title when there is one and moves the device id into a subtitle; otherwise the id alone is
 * shown centred. The detailed body is filled separately through updateDevice, which hands the
 * device to DeviceInfoView, so the caller can refresh it after the dialog is built. The cancel
 * button has no handler until setCancelListener is called.
 */
package com.raltanor.control.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.raltanor.control.R;
import com.raltanor.control.model.LedDevice;
import com.raltanor.control.view.DeviceInfoView;

/**
 * 显示设备信息的窗口
 */
@SuppressLint("InflateParams")
public class DeviceInfoDialog extends Dialog
{
	private TextView titleView;
	private TextView subtitleView;
	private DeviceInfoView deviceInfoView;
	private Button cancelButton;
	
	public DeviceInfoDialog(Context context, LedDevice dev)
	{
		super(context, R.style.noTitleDialog);
		getWindow().setBackgroundDrawableResource(R.color.dialog_transparent);
		
		super.setContentView(createView(context, dev));
	}
	
	private View createView(Context context, LedDevice device)
	{
		// 创建提示框
		View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_device_info, null);
		titleView = (TextView)dialogView.findViewById(R.id.titleView1);
		subtitleView = (TextView)dialogView.findViewById(R.id.titleView2);
		// The id is written first so the title is never left without text; a non-empty alias then
		// replaces it.
		titleView.setText(device.getDeviceId());
		String alias = device.getAlias();
		if (!TextUtils.isEmpty(alias)) {
			titleView.setText(alias);
			subtitleView.setText(device.getDeviceId());
			subtitleView.setVisibility(View.VISIBLE);
		} else {
			// Without an alias the title is centred horizontally and vertically inside its parent
			// and its text is centred too; the cast requires the title's parent in the layout to
			// be a FrameLayout.
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)titleView.getLayoutParams();
			layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
			titleView.setLayoutParams(layoutParams);
			titleView.setGravity(Gravity.CENTER);
		}
		deviceInfoView = (DeviceInfoView)dialogView.findViewById(R.id.deviceInfoView);
		cancelButton = (Button)dialogView.findViewById(R.id.cancelButton);
		
		return dialogView;
	}
	
	/**
	 * 更新view视图
	 */
	public void updateDevice(LedDevice dev)
	{
		deviceInfoView.showDeviceInfo(dev);
	}
	
	/**
	 * [取消]
	 */
	public void setCancelListener(View.OnClickListener listener)
	{
		cancelButton.setOnClickListener(listener);
	}
	
}
