/*
 * Name-entry dialog for saving or editing a timer parameter set: dialogType 1 shows the save
 * title, 2 the edit title, and any other value keeps the layout's title. The field is prefilled
 * with strName and read back through getNameEdit. The buttons do nothing until the caller sets
 * listeners with setOkListener and setCancelListener.
 */
package com.raltanor.control.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.raltanor.control.R;

@SuppressLint("InflateParams")
public class TimerListEditDialog extends Dialog
{
	private TextView titleView;
	private EditText nameEdit;
	private Button okButton;
	private Button cancelButton;
	
	public TimerListEditDialog(Context context, int dialogType, String strName)
	{
		super(context, R.style.noTitleDialog);
		getWindow().setBackgroundDrawableResource(R.color.dialog_transparent);
		
		super.setContentView(createView(context, dialogType, strName));
	}
	
	private View createView(Context context, final int dialogType, final String strName)
	{
		// 创建提示框
		View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_timer_list_edit, null);
		titleView = (TextView)dialogView.findViewById(R.id.titleView);
		nameEdit = (EditText)dialogView.findViewById(R.id.nameView);
		okButton = (Button)dialogView.findViewById(R.id.okButton);
		cancelButton = (Button)dialogView.findViewById(R.id.cancelButton);
				
		// strName must not be null, since setSelection uses its length to place the cursor after
		// the text, for example at 3 for "Day".
		nameEdit.setText(strName);
		nameEdit.setSelection(strName.length());
		if (dialogType == 1) {
			titleView.setText(R.string.save_timer_param);
		} else if (dialogType == 2) {
			titleView.setText(R.string.edit_timer_param);
		}
		
		return dialogView;
	}
	
	/**
	 * 获取文本输入框
	 */
	public EditText getNameEdit()
	{
		return nameEdit;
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
