/*
 * Builds a borderless confirmation dialog whose title depends on dialogType and whose message asks
 * whether to delete the given name. The constructor inflates the layout through createView and
 * keeps both buttons, and the caller then attaches its own click handlers through setOkListener
 * and setCancelListener. The dialog attaches none itself, so neither button dismisses it unless
 * the caller's listener does.
 */
package com.raltanor.control.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.raltanor.control.R;

@SuppressLint("InflateParams")
public class DeleteConfirmDialog extends Dialog
{
	private TextView titleView;
	private TextView messageView;
	private Button okButton;
	private Button cancelButton;
	
	public DeleteConfirmDialog(Context context, int dialogType, final String strName)
	{
		super(context, R.style.noTitleDialog);
		getWindow().setBackgroundDrawableResource(R.color.dialog_transparent);
		
		super.setContentView(createView(context, dialogType, strName));
	}
	
	private View createView(Context context, final int dialogType, final String strName)
	{
		// 创建提示框
		View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_delete, null);
		titleView = (TextView)dialogView.findViewById(R.id.titleView);
		messageView = (TextView)dialogView.findViewById(R.id.messageView);
		// Type 1 is a group, 2 a device and 3 a timer parameter; any other value leaves the
		// layout's default title and message. For strName "Tank" the message is the delete string
		// followed by "Tank" in quotes and a question mark.
		if (dialogType == 1) {
			titleView.setText(R.string.delete_group);
			messageView.setText(context.getResources().getString(R.string.delete) + " \"" + strName + "\" ?");
		} else if (dialogType == 2) {
			titleView.setText(R.string.delete_device);
			messageView.setText(context.getResources().getString(R.string.delete) + " \"" + strName + "\" ?");
		} else if (dialogType == 3) {
			titleView.setText(R.string.delete_timer_param);
			messageView.setText(context.getResources().getString(R.string.delete) + " \"" + strName + "\" ?");
		}
		okButton = (Button)dialogView.findViewById(R.id.okButton);
		cancelButton = (Button)dialogView.findViewById(R.id.cancelButton);
		
		return dialogView;
	}
	
	/**
	 * [取消]
	 */
	public void setCancelListener(View.OnClickListener listener)
	{
		cancelButton.setOnClickListener(listener);
	}
	
	/**
	 * [确定]
	 */
	public void setOkListener(View.OnClickListener listener)
	{
		okButton.setOnClickListener(listener);
	}
}
