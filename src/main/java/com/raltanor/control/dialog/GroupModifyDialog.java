/*
 * Dialog with one name field, used both for adding and for editing a group: dialogType 1 sets the
 * add title, 2 the edit title, and any other value keeps the layout's title. The field starts with
 * the given name and the caller reads it back through getNameEdit. Neither button has a handler or
 * dismisses the dialog until the caller supplies listeners through setOkListener and
 * setCancelListener.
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
public class GroupModifyDialog extends Dialog
{
	private TextView titleView;
	private EditText nameEdit;
	private Button okButton;
	private Button cancelButton;
	
	public GroupModifyDialog(Context context, int dialogType, String name)
	{
		super(context, R.style.noTitleDialog);
		getWindow().setBackgroundDrawableResource(R.color.dialog_transparent);
		
		super.setContentView(createView(context, dialogType, name));
	}
	
	private View createView(Context context, final int dialogType, final String name)
	{
		// 创建提示框
		View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_group_modify, null);
		titleView = (TextView)dialogView.findViewById(R.id.titleView);
		nameEdit = (EditText)dialogView.findViewById(R.id.groupNameView);
		okButton = (Button)dialogView.findViewById(R.id.okButton);
		cancelButton = (Button)dialogView.findViewById(R.id.cancelButton);
		
		if (dialogType == 1) {
			titleView.setText(R.string.add_group);
		} else if (dialogType == 2) {
			titleView.setText(R.string.edit_group);
		}
		// name must not be null, since its length is read to put the cursor at the end, for
		// example at position 5 for "Plant".
		nameEdit.setText(name);
		nameEdit.setSelection(name.length());
		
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
