/*
 * Lets the user edit a device's alias and pick its group from a spinner. createView fills the id
 * and name fields, then builds the spinner only when a group list and a non-negative groupId are
 * given, and setupGroupSpinner also returns early on an empty list, leaving the group row as the
 * layout defines it. The chosen position is kept in selectedGroupIndex, updated by the spinner
 * listener, and the caller reads it through getSelectedGroupIndex together with the text from
 * getNameEdit. That value is a position in the list passed in, so the caller maps it back to a
 * DeviceStatus itself.
 */
package com.raltanor.control.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltanor.control.R;
import com.raltanor.control.model.DeviceStatus;
import com.raltanor.control.model.LedDevice;

import java.util.List;

/**
 * 修改设备属性的窗口
 */
@SuppressLint("InflateParams")
public class DeviceModifyDialog extends Dialog
{
	private TextView deviceIdView;
	private EditText nameEdit;
	/**
	 * Stays null unless setupGroupSpinner gets past its empty-list check.
	 */
	private ArrayAdapter<String> groupAdapter = null;
	private Spinner groupSpinner;
	private View groupNameLayout;
	private Button okButton;
	private Button cancelButton;
	
	/**
	 * Stays -1 when no spinner is set up, which happens when list is null or empty or groupId
	 * is negative.
	 */
	private int selectedGroupIndex = -1;	
	/**
	 * groupId is matched against DeviceStatus.getGroupId, not against a position in list.
	 */
	public DeviceModifyDialog(Context context, List<DeviceStatus> list, int groupId, LedDevice dev)
	{
		super(context, R.style.noTitleDialog);
		getWindow().setBackgroundDrawableResource(R.color.dialog_transparent);
		super.setContentView(createView(context, list, groupId, dev));
	}
	
	private View createView(Context context, List<DeviceStatus> list, int groupId, LedDevice device)
	{
		// 创建提示框
		View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_device_modify, null);
		deviceIdView = (TextView)dialogView.findViewById(R.id.deviceIdView);
		nameEdit = (EditText)dialogView.findViewById(R.id.deviceNameView);
		groupNameLayout = dialogView.findViewById(R.id.groupNameLayout);
		groupSpinner = (Spinner)dialogView.findViewById(R.id.groupSpinnerView);
		okButton = (Button)dialogView.findViewById(R.id.okButton);
		cancelButton = (Button)dialogView.findViewById(R.id.cancelButton);
		
		// 显示设备名
		String deviceId = device.getDeviceId();
		String name = device.getAlias();
		// A null id or alias leaves the layout's own text in place; setSelection puts the cursor
		// after the existing alias, for example at 4 for "Reef".
		if (deviceId != null) {
			deviceIdView.setText(deviceId);
		}
		if (name != null) {
			nameEdit.setText(name);
			nameEdit.setSelection(name.length());
		}
		
		// 显示组名
		if (list == null || groupId < 0) {
			return dialogView;
		}
		// list is checked for null before this call because setupGroupSpinner calls size() on it
		// directly.
		setupGroupSpinner(context, list, groupId);
		
		return dialogView;
	}
	
	private void setupGroupSpinner(Context context, List<DeviceStatus> list, int groupId)
	{
		if (list.size() <= 0) {
			return;
		}
		
		// One name per DeviceStatus in list order, so spinner position i always corresponds to
		// list.get(i).
		String groupNames[] = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			DeviceStatus info = list.get(i);
			Log.v("", "dddddddddddd   i=" + i + " groupid=" + info.getGroupId() + " name = " + info.getName());
			groupNames[i] = info.getName();
		}
		groupNameLayout.setVisibility(View.VISIBLE);
		groupAdapter = new ArrayAdapter<String>(context, R.layout.group_spinner_select_item, groupNames);
		groupAdapter.setDropDownViewResource(R.layout.group_spinner_dropdown_item);
		groupSpinner.setAdapter(groupAdapter);
		// Each selection the spinner reports overwrites selectedGroupIndex with that position.
		groupSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> av, View v, int index, long id)
			{
				selectedGroupIndex = index;
			}
			@Override
			public void onNothingSelected(AdapterView<?> av)
			{
			}
		});
		
		// This is assigned directly so the value is right before the spinner reports a selection.
		// It falls back to position 0 when no group has that groupId.
		selectedGroupIndex = 0;
		// With groups whose ids are 5, 7 and 9, groupId 7 gives index 1, while groupId 8 matches
		// nothing and keeps 0.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getGroupId() == groupId) {
				selectedGroupIndex = i;
				break;
			}
		}
		// Moves the spinner to the matched position so the group shown agrees with
		// selectedGroupIndex.
		if (selectedGroupIndex >= 0 && selectedGroupIndex < groupNames.length) {
			groupSpinner.setSelection(selectedGroupIndex, true);
		}
	}
	
	/**
	 * 获取文本输入框
	 */
	public EditText getNameEdit()
	{
		return nameEdit;
	}
	
	/**
	 * 获取分组信息
	 */
	public int getSelectedGroupIndex()
	{
		// Returns a position in the constructor's list, not a group id.
		return selectedGroupIndex;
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
