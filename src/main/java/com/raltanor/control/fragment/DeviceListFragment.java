package com.raltanor.control.fragment;

import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltanor.control.LedApplication;
import com.raltanor.control.R;
import com.raltanor.control.dialog.DeleteConfirmDialog;
import com.raltanor.control.dialog.DeviceInfoDialog;
import com.raltanor.control.dialog.DeviceModifyDialog;
import com.raltanor.control.dialog.GroupModifyDialog;
import com.raltanor.control.model.DeviceStatus;
import com.raltanor.control.model.LedDevice;
import com.raltanor.control.provider.DeviceInfoDao;
import com.raltanor.control.provider.GroupInfoDao;
import com.raltanor.control.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups and devicesByGroup are handed to the adapter by reference, so every reload clears and
 * refills them in place instead of assigning new collections.
 */
public class DeviceListFragment extends Fragment {

	


	private DeviceListAdapter adapter;
	
	private ExpandableListView listView;
	
	//view map between group id and device list
	private Map<Integer, List<LedDevice>> devicesByGroup;
	
	//group list
	private List<DeviceStatus> groups = new ArrayList<DeviceStatus>();
	
	private TextView emptyView;
	
	
	private Context context = null;
	/**************************
	 * message
	 *************************/
	private final int MESSAGE_RELOAD = 1;
	private final int MESSAGE_RESCAN = 2;
	//handler
	private RefreshHandler handler = null;
	
	
	public DeviceListFragment() {
		devicesByGroup = new HashMap<Integer, List<LedDevice>>();
	}
	

	/**
	 * Created on the main thread in onCreateView. MESSAGE_RELOAD starts mode 1, MESSAGE_RESCAN
	 * starts mode 2, and other codes are ignored.
	 */
	private class RefreshHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == MESSAGE_RELOAD){
				new RefreshTask(1).execute();
			}else if(msg.what == MESSAGE_RESCAN){
				new RefreshTask(2).execute();
			}
		}
	}
	
	
	public class ChildClickListener implements ExpandableListView.OnChildClickListener {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
									int childPosition, long id) {
			int groupId = groups.get(groupPosition).getGroupId();
			// Groups with a negative group id hold no device list, and every lookup in this class
			// skips them.
			if(groupId < 0){
				return false;
			}
			List<LedDevice> deviceList = devicesByGroup.get(groupId);
			if(deviceList == null){
				return false;
			}
			LedDevice device = deviceList.get(childPosition);
			if(device == null){
				return false;
			}
			
			// The flag is toggled first, so the selection list is updated with the new value.
			device.setChecked(!device.isChecked());
			setDeviceSelected(device, device.isChecked());
			ImageView selectView = (ImageView)v.findViewById(R.id.selectView);
			if(selectView != null){
				if(device.isChecked() == true){
					selectView.setImageResource(R.drawable.check_box_select);
				}else{
					selectView.setImageResource(R.drawable.check_box_normal);
				}
			}
			// Group state depends on all of its devices, so it is recomputed after every single
			// toggle.
			updateGroupSelection();
			adapter.notifyDataSetChanged();
			return false;
		}
	}
	
	
	//Item long click listener
	public class ItemLongClickListener implements AdapterView.OnItemLongClickListener {  
	    @Override  
	    public boolean onItemLongClick(AdapterView<?> parent, View view,  
	            int position, long id) {  
	        // Only child rows are handled. Returning true consumes the long press, and group rows
	        // return false.
	        int itemType = ExpandableListView.getPackedPositionType(id);  
	        if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {  
	        	// position is the flat row index, so it is converted to a packed group/child
	        	// position.
	        	long packedPosition = ((ExpandableListView)parent).getExpandableListPosition(position);
	            int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
	            int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
	            
	          //show device detail
	          LedDevice deviceFull = null;
	          int groupId = groups.get(groupPosition).getGroupId();
	          if(groupId >= 0){
	        	  List<LedDevice> deviceList = devicesByGroup.get(groupId);
	        	  LedDevice deviceShort = deviceList.get(childPosition);
	        	  // The dialog shows the instance from the scan result, with the stored alias
	        	  // copied onto it. If the device was not in the scan, no dialog appears, but the
	        	  // press is still consumed.
	        	  LedDevice deviceFromScan = CommonUtils.findSameDevice(deviceShort);
	        	  if(deviceFromScan != null){
	        		  deviceFromScan.setAlias(deviceShort.getAlias());
	        		  deviceFull = deviceFromScan;
	        	  }
	          }
	          if(deviceFull != null){
	              showDeviceDetail(getActivity(), deviceFull);
	          }
	          return true;  
	        }  
	        return false;  
	    }  
	   
	} 
	
	/***************************************
	 * prune devices which are not in the scan result
	 **************************************/
	private void pruneMissingDevices(){
		// Removes stored devices whose id is not in the last scan result, so only seen devices are
		// listed. Entries with an empty id are always removed. The loop runs backwards so removals
		// do not shift entries still to be visited.
		for(int i = 0 ; i < groups.size(); i++){
			DeviceStatus groupinfo = groups.get(i);
			if(groupinfo == null || groupinfo.getGroupId() < 0 ){
				continue;
			}
			List<LedDevice> deviceList = devicesByGroup.get(groupinfo.getGroupId());
			for(int j = deviceList.size() - 1 ; j >= 0; j--){
				LedDevice device = deviceList.get(j);
				if(isInScannedList(device) == false){
					deviceList.remove(device);
				}
			}
			devicesByGroup.put(groupinfo.getGroupId(), deviceList);
		}
		//if the result from scan is zero, clear all the device list
		if(LedApplication.getInstance().scannedDevices.size() == 0){
			// With an empty scan result, every group list ends up empty.
			for(int i = 0 ; i < groups.size(); i++){
				DeviceStatus groupinfo = groups.get(i);
				if(groupinfo == null || groupinfo.getGroupId() < 0 ){
					continue;
				}
				List<LedDevice> deviceList = devicesByGroup.get(groupinfo.getGroupId());
				for(int j = deviceList.size() - 1 ; j >= 0; j--){
					LedDevice device = deviceList.get(j);
					deviceList.remove(device);
				}
				devicesByGroup.put(groupinfo.getGroupId(), deviceList);
			}
		}
	}

	/************************************
	 * send message to handler
	 ***********************************/
	private void scheduleMessage(int message, Object data, long delayMilliSeconds){
		Message msg = Message.obtain();
		msg.what = message;
		msg.obj = data;
		
		// Any pending message of the same type is dropped first, so repeated requests within the
		// delay collapse into one refresh timed from the latest call.
		handler.removeMessages(message);
		handler.sendMessageDelayed(msg, delayMilliSeconds);
	}
	
	/*************************************
	 * update group selection status
	 ************************************/
	private void updateGroupSelection(){
		// A group's allChecked flag means "all devices selected". It is true only when the
		// list is non-empty and every device is in selectedDevices. Counting stops at the first
		// unselected device: with 3 devices and the second unselected, num is 1 and the flag is
		// false.
		for(int i = 0 ; i < groups.size() ; i++){
			DeviceStatus groupinfo = groups.get(i);
			if(groupinfo == null){
				continue;
			}
			if(groupinfo.getGroupId() < 0){
				continue;
			}
			List<LedDevice> deviceList = devicesByGroup.get(groupinfo.getGroupId());
			if(deviceList != null){
				int num = 0;
				for(int j = 0 ; j < deviceList.size() ; j++){		
					if(isSelected(deviceList.get(j)) == true){
						num++;
					}else{
						break;
					}
				}
				/******************************
				 * if all the devices in the group are selected, 
				 * set the group is selected
				 ******************************/
				if(deviceList.size() > 0 && num == deviceList.size()){
					groupinfo.setAllChecked(true);
				}else{
					groupinfo.setAllChecked(false);
				}
				groups.set(i, groupinfo);
			}
		}
	}
	
	/********************************
	 * copy scanned device state to the devices in
	 * the device list in accordance with device id
	 *******************************/
	private void mergeScannedDevices(){
		// Every stored entry, in any group, whose non-empty id matches a scanned device takes that
		// device's address, mode, clock, colours, time step, dawn, dusk and fade level, and
		// is marked online. getRgb, getRgbSecond and getRgbThird must each return at least
		// three values.
		for(int i = 0 ; i < LedApplication.getInstance().scannedDevices.size(); i ++){
			LedDevice sourcedevice = LedApplication.getInstance().scannedDevices.get(i);
			//search device in device list
			for(int m = 0 ; m < groups.size(); m++){
				DeviceStatus groupinfo = groups.get(m);
				if(groupinfo == null){
					continue;
				}
				if(groupinfo.getGroupId() < 0){
					continue;
				}
				List<LedDevice> deviceList = devicesByGroup.get(groupinfo.getGroupId());
				for(int j = 0 ; deviceList != null && j < deviceList.size(); j++){
					LedDevice device = deviceList.get(j);	
					if(TextUtils.isEmpty(sourcedevice.getDeviceId()) == false && device != null && device.getDeviceId() != null && sourcedevice.getDeviceId().equals(device.getDeviceId())){
						devicesByGroup.remove(deviceList);
						device.setOnline(true);
						device.setAddress(sourcedevice.getAddress());
						device.setMode(sourcedevice.getMode());
						device.setClock(sourcedevice.getClockYear(), sourcedevice.getClockMonth(), sourcedevice.getClockDay(), sourcedevice.getClockHour()
								, sourcedevice.getClockMinute(), sourcedevice.getClockSecond(), sourcedevice.getClockWeekday());
						int rgb[] = sourcedevice.getRgb();
						device.setRgb(rgb[0], rgb[1], rgb[2]);
						device.setTimeStep(sourcedevice.getTimeStep());
						device.setDawnTime(sourcedevice.getDawnTime());
						device.setDuskTime(sourcedevice.getDuskTime());
						device.setFadeLevel(sourcedevice.getFadeLevel());
						int rgb1[] = sourcedevice.getRgbSecond();
						device.setRgbSecond(rgb1[0], rgb1[1], rgb1[2]);
						int rgb2[] = sourcedevice.getRgbThird();
						device.setRgbThird(rgb2[0], rgb2[1], rgb2[2]);
						deviceList.set(j, device);
						devicesByGroup.put(groupinfo.getGroupId(), deviceList);
						Log.v("","ddddddddddd  FIND IT j="+j +" i=" + m+ " groupinfo.getGoupId()="+groupinfo.getGroupId() +" id="+device.getDeviceId()
								+" online="+device.isOnline()+" ip="+device.getAddress());
					}
				}
			}
		}
		
	}
	
	/******************************
	 * mark selected devices
	 *****************************/
	private void markSelectedDevices(){
		// Only ever sets the flag to true. Entries not in the selection keep the flag they were
		// loaded with.
		for(int i = 0 ; i < LedApplication.getInstance().selectedDevices.size(); i ++){
			LedDevice sourcedevice = LedApplication.getInstance().selectedDevices.get(i);
			//search device in device list
			for(int m = 0 ; m < groups.size(); m++){
				DeviceStatus groupinfo = groups.get(m);
				if(groupinfo == null){
					continue;
				}
				if(groupinfo.getGroupId() < 0){
					continue;
				}
				List<LedDevice> deviceList = devicesByGroup.get(groupinfo.getGroupId());
				for(int j = 0 ; deviceList != null && j < deviceList.size(); j++){
					LedDevice device = deviceList.get(j);	
					if(TextUtils.isEmpty(sourcedevice.getDeviceId()) == false && device != null && device.getDeviceId() != null && sourcedevice.getDeviceId().equals(device.getDeviceId())){
						devicesByGroup.remove(deviceList);
						device.setChecked(true);
						deviceList.set(j, device);
						devicesByGroup.put(groupinfo.getGroupId(), deviceList);
						Log.v("","ddddddddddd select FIND IT j="+j +" i=" + m+ " groupinfo.getGoupId()="+groupinfo.getGroupId() +" id="+device.getDeviceId()
								+" online="+device.isOnline()+" ip="+device.getAddress());
					}
				}
			}
		}
	}
	
	
	/************************************
	 * set the device to a status 
	 * (to be selected or unselected)
	 **********************************/
	private void setDeviceSelected(LedDevice device, boolean bSelect){
		// selectedDevices is keyed by device id. A device is added only if no entry with its id
		// exists, and deselecting removes every entry with that id. Devices with a null or empty
		// id are never added or removed.
		if(device == null){
			return;
		}
		if(TextUtils.isEmpty(device.getDeviceId())){
			return;
		}
		boolean found = false;
		int nCount = LedApplication.getInstance().selectedDevices.size();
		for(int i = 0 ; i < nCount ; i++){
			LedDevice cur = LedApplication.getInstance().selectedDevices.get(i);
			if(cur.getDeviceId() != null && cur.getDeviceId().equals(device.getDeviceId())){
				found = true;
				break;
			}
		}
		if(found == false){
			if(bSelect){
				LedApplication.getInstance().selectedDevices.add(device);
			}
		}else{
			if(bSelect == false){
				for(int i = 0 ; i < LedApplication.getInstance().selectedDevices.size(); i++){
					LedDevice cur = LedApplication.getInstance().selectedDevices.get(i);
					if(cur.getDeviceId() != null && cur.getDeviceId().equals(device.getDeviceId())){
						LedApplication.getInstance().selectedDevices.remove(cur);
					}
				}
			}
		}
	}
	
	/****************************************
	 * 添加一个分组
	 * @param context Context
	 * @param name String
	 ***************************************/
	
	private void addGroup(Context context, String name){

		// A group's id is its key in devicesByGroup. The new id is one past
		// what getLastGroupId returns: 1 gives 2. Memory is updated immediately so the adapter
		// shows the group before the reload.
		int groupId = GroupInfoDao.getLastGroupId(context) + 1;
		DeviceStatus groupInfo = new DeviceStatus();
		groupInfo.setGroupId(groupId);
		groupInfo.setName(name);
		groups.add(groupInfo);
		//storage in database
		GroupInfoDao.insertGroup(context, groupId, name);
		//add a empty device list
		List<LedDevice> deviceList = new ArrayList<LedDevice>();
		devicesByGroup.put(groupInfo.getGroupId(), deviceList);
		//refresh data 
		adapter.notifyDataSetChanged();
	}
	
	/*****************************************
	 * delete a device
	 * @param context Context
	 * @param groupPosition int
	 * @param childPosition int
	 ****************************************/
	private void deleteDevice(Context context, int groupPosition, int childPosition){
		// Only the database row is removed, by its row id, not the device id. The in-memory entry
		// stays until the scheduled reload.
		DeviceStatus groupinfo = groups.get(groupPosition);
		int groupId = groupinfo.getGroupId();
		if(groupId < 0){
			return;
		}
		List<LedDevice> deviceList = devicesByGroup.get(groupId);
		LedDevice device = deviceList.get(childPosition);
		DeviceInfoDao.deleteById(context, device.getId());
	}
	
	/*****************************************
	 * delete a group
	 * @param context Context
	 * @param position int
	 ****************************************/
	private void deleteGroup(Context context, int position){
		if(position < 0){
			return;
		}
		// The group row is deleted by its row id and its devices by group id. Memory
		// catches up on the next reload.
		DeviceStatus groupinfo = groups.get(position);
		//delete in database
		GroupInfoDao.deleteById(context, groupinfo.getRowId());
		//delete all devies belong to the group from database
		DeviceInfoDao.deleteByGroupId(context, groupinfo.getGroupId());
	}

	/****************************************
	 * expand or collapse all items
	 ***************************************/
	private void expandAll(boolean bExpand) {
		int count = groups.size();
		for (int i = 0; i < count; i++) {
			listView.expandGroup(i, bExpand);
		}
	}
	
	/************************************
	 * load data
	 ***********************************/
	private void loadData(){
		// On first run with no stored groups, two default groups with ids 0 and 1 are created
		// and stored. Each group gets a map entry from the database. Exceptions are printed and
		// swallowed, leaving whatever had loaded so far.
		try{
			groups.clear();
			devicesByGroup.clear();
			//initialize 
			List<DeviceStatus> groupinfos = GroupInfoDao.getAllGroups(getActivity().getApplicationContext());
			for(int i = 0 ; i < groupinfos.size(); i++){
				DeviceStatus groupinfo = groupinfos.get(i);
				groups.add(groupinfo);
			}
			
			if(groups.size() <= 0){
				for(int i = 0 ; i < 2 ; i++){
					DeviceStatus groupinfo = new DeviceStatus();
					groupinfo.setGroupId(i);
					String name = "";
					if(i == 0){
						name = getString(R.string.unknown_groupname);
					}else if(i == 1){
						name = getString(R.string.groupname1);
					}
					groupinfo.setName(name);
					groups.add(groupinfo);
					GroupInfoDao.insertGroup(getActivity().getApplicationContext(), i, name);
				}
			}
			
			for(int i = 0 ; i < groups.size() ; i++){
				DeviceStatus groupinfo = groups.get(i);
				List<LedDevice> devices = DeviceInfoDao.getDevicesByGroupId(getActivity().getApplicationContext(), groupinfo.getGroupId());
				devicesByGroup.put(groupinfo.getGroupId(), devices);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
	}
	
	/*************************************
	 * refresh data
	 ************************************/
	private void refreshData(){
		// Order matters: loadData rebuilds the entry objects from the database, so scan data and
		// selection must be applied afterwards. Group flags are computed after pruning, so they
		// reflect the devices shown.
		try{
			//load data by database items
			loadData();
			//map scanned device to device list item by device id
			mergeScannedDevices();
			//mark selected device
			markSelectedDevices();
			
			pruneMissingDevices();
			//重置组选择状态
			updateGroupSelection();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/***************************************
	 * refresh data task
	 **************************************/
	private class RefreshTask extends AsyncTask<Void, Void, List<Integer>>{
		private int mode = 1;
		
		RefreshTask(int mode){
			this.mode = mode;
		}
		
		@Override
		protected void onPreExecute() {
			// The lists the adapter reads change on the main thread only: here and in
			// onPostExecute. They are rebuilt whole, with scan data and selection marks, so a tap
			// before onPostExecute sees each row as it is shown.
			if(mode != 1){
				//从数据库加载,这个时候如果数据库中没有对应的数据
				//则不会出现在设备列表中
				refreshData();
			}
		}
		
		@Override
		protected List<Integer> doInBackground(Void... params) {
			// Mode 1 only refreshes. Any other mode has loaded first, so the membership check runs
			// against fresh database state. It then inserts each scanned device not held by any
			// group, passing "" and 0. Both refresh afterwards. The result list is always empty.
			List<Integer> result = new ArrayList<Integer>();
			/**************************
			 * mode 1:just refresh data
			 * mode 2:load from database and insert new device info into database
			 **************************/
			if(mode != 1){
				for(int i = 0 ; i < LedApplication.getInstance().scannedDevices.size() ; i++){
					LedDevice device = LedApplication.getInstance().scannedDevices.get(i);
					//如果不在列表中则插入到数据库
					if(existsInGroups(device) == false){
						DeviceInfoDao.insertDevice(context, device.getDeviceId(), "", 0);
						try{
							Thread.sleep(10);
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}
				}
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(List<Integer> result) {
			super.onPostExecute(result);
			// Runs on the main thread after the background inserts, so the lists are rebuilt and
			// the adapter is notified there.
			refreshData();
			adapter.notifyDataSetChanged();
		}
	}
	
	/*************************************
	 * whether the device is in scanned list
	 ************************************/
	private boolean isInScannedList(LedDevice device){
		// Matches only on non-empty ids. A null device or one without an id is never found.
		if(device == null){
			return false;
		}
		boolean bFound = false;
		for(int i = 0 ; i < LedApplication.getInstance().scannedDevices.size() ; i++){
			LedDevice cur = LedApplication.getInstance().scannedDevices.get(i);
			if(cur != null && TextUtils.isEmpty(cur.getDeviceId()) == false && TextUtils.isEmpty(device.getDeviceId()) == false && cur.getDeviceId().equals(device.getDeviceId())){
				bFound = true;
				break;
			}
		}
		return bFound;
	}
	
	/***********************************
	 * whether the device in groups
	 **********************************/
	private boolean existsInGroups(LedDevice device){
		// A device with an empty id always gives false.
		for(int i = 0 ; i < groups.size(); i++){
			DeviceStatus groupinfo = groups.get(i);
			if(groupinfo == null){
				continue;
			}
			if(groupinfo.getGroupId() < 0){
				continue;
			}
			List<LedDevice> deviceList = devicesByGroup.get(groupinfo.getGroupId());
			for(int j = 0 ; j < deviceList.size(); j++){
				LedDevice curdevice = deviceList.get(j);
				String deviceId = device.getDeviceId();
				if(TextUtils.isEmpty(deviceId) == false && deviceId.equals(curdevice.getDeviceId())){
					return true;
				}
			}
		}
		return false;
	}
	
	/*********************************
	 * whether the device has been selected
	 ********************************/
	private boolean isSelected(LedDevice device){
		// Matches only on non-empty ids on both sides.
		if(device == null){
			return false;
		}
		boolean bSelected = false;
		for(int i = 0 ; i < LedApplication.getInstance().selectedDevices.size(); i++){
			LedDevice cur = LedApplication.getInstance().selectedDevices.get(i);
			if(cur == null){
				continue;
			}
			String curId = cur.getDeviceId();
			String curInput = device.getDeviceId();
			if(TextUtils.isEmpty(curId) == false && TextUtils.isEmpty(curInput) == false && curId.equals(curInput)){
				bSelected = true;
				break;
			}
		}
		return bSelected;
	}
	
	/************************************
	 * 重命名设备
	 * @param position int
	 * @param childPosition int
	 ***********************************/
	public void showRenameDeviceDialog(final Context context, int position, int childPosition){
		if(position < 0 || childPosition < 0){
			return;
		}
		//get group info by group position
		DeviceStatus groupinfo = groups.get(position);
		if(groupinfo.getGroupId() < 0){
			return;
		}
		//get device info by postion in list and groupposition
		List<LedDevice> devices = devicesByGroup.get(groupinfo.getGroupId());
		final LedDevice device = devices.get(childPosition);
		final DeviceModifyDialog dialog = new DeviceModifyDialog(context, groups, groupinfo.getGroupId(), device);
		final EditText nameEdit = dialog.getNameEdit();
		dialog.setOkListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog can also move the device. Only a selected index of 0 or more writes
				// the new name and that group's id, and an empty name is saved as "". A reload
				// is scheduled even when nothing was written.
				int groupIndex = dialog.getSelectedGroupIndex();
				if(groupIndex >= 0){
					String name = nameEdit.getText().toString();
					if(TextUtils.isEmpty(name)){
						name = "";
					}
					DeviceStatus groupinfo = groups.get(groupIndex);
					DeviceInfoDao.updateDevice(context, device.getId(), device.getDeviceId(), name, groupinfo.getGroupId());
				}
				scheduleMessage(MESSAGE_RELOAD, null, 500);
				dialog.dismiss();
			}
		});
		dialog.setCancelListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/************************************
	 * 重命名分组
	 * @param position int
	 ***********************************/
	public void showRenameGroupDialog(final Context context, int position){
		if(position < 0){
			return;
		}
		//get group info by position
		DeviceStatus groupinfo = groups.get(position);
		if(groupinfo.getGroupId() < 0){
			return;
		}
		final DeviceStatus group = groupinfo;
		final GroupModifyDialog dialog = new GroupModifyDialog(context, 2, groupinfo.getName());
		final EditText nameEdit = dialog.getNameEdit();
		dialog.setOkListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String name = nameEdit.getText().toString();
				name = TextUtils.isEmpty(name) ? "" : name;
				// The group row is matched by its row id, and its group id is kept.
				GroupInfoDao.updateGroup(context, group.getRowId(), group.getGroupId(), name);
				scheduleMessage(MESSAGE_RELOAD, null, 500);
				dialog.dismiss();
			}
		});
		dialog.setCancelListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/***********************
	 * request reload from database
	 * return:nothing
	 **********************/
	public void requestReload(){
		// Runs a mode 2 task, which inserts newly scanned devices before refreshing.
		scheduleMessage(MESSAGE_RESCAN, null, 10);
	}
	
	/*************************************
	 * 显示添加分组对话框
	 ************************************/
	public void showAddGroupDialog(final Context context){
		final GroupModifyDialog dialog = new GroupModifyDialog(context, 1, "");
		final EditText nameEdit = dialog.getNameEdit();
		dialog.setOkListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String name = nameEdit.getText().toString();
				name = TextUtils.isEmpty(name) ? "" : name;
				addGroup(context, name);
				scheduleMessage(MESSAGE_RELOAD, null, 200);
				dialog.dismiss();
			}
		});
		dialog.setCancelListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept for the database insert in RefreshTask. The handler exists only from here on, so
		// nothing may call scheduleMessage before onCreateView.
		context = getActivity();
		handler = new RefreshHandler();
		
		View rootView = inflater.inflate(R.layout.fragment_device_list, container, false);
		emptyView = (TextView)rootView.findViewById(R.id.noFoundview);
		listView = (ExpandableListView)rootView.findViewById(R.id.expandablelistview);
		// Transparent selector, so pressed rows show no highlight.
		listView.setSelector(new ColorDrawable(0));
		
		// The first load runs synchronously, so the adapter starts with populated data.
		refreshData();

		adapter = new DeviceListAdapter(getActivity(), this, groups, devicesByGroup);
			
		listView.setAdapter(adapter);
		expandAll(true);
		
		listView.setOnChildClickListener(new ChildClickListener());
	    
	    listView.setOnItemLongClickListener(new ItemLongClickListener());
	    
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if(handler != null){
			// Pending refreshes are dropped so none starts after destroy. A task already running
			// is not cancelled.
			handler.removeCallbacksAndMessages(null);
		}
		
		// The adapter shares these collections, so its data empties too.
		groups.clear();
		devicesByGroup.clear();
	}
	
	/***********************************
	 * 显示删除确认对话框
	 * @param context Context
	 * @param type int
	 * @param groupPosition int
	 * @param childPosition int
	 **********************************/
	public void showDeleteDialog(final Context context, 
								 final int type,
								 final int groupPosition, 
								 final int childPosition){
		// childPosition is checked even for group deletion (type 1), so callers must pass 0 or
		// more there too. Type 2 deletes a device. Any other type shows empty text, and OK only
		// reloads.
		if(groupPosition < 0 || childPosition < 0){
			return;
		}
		
		final String info;
		if(type == 1){
			//get group info by position
			DeviceStatus groupinfo = groups.get(groupPosition);
			info = groupinfo.getName();
		}else if(type == 2){
			//get group info by position
			DeviceStatus groupinfo = groups.get(groupPosition);
			if(groupinfo.getGroupId() < 0){
				return;
			}
			List<LedDevice> devices = devicesByGroup.get(groupinfo.getGroupId());
			LedDevice device = devices.get(childPosition);
			String deviceID = device.getDeviceId();
			String alias = device.getAlias();
			if(TextUtils.isEmpty(alias)){
				alias = deviceID;
			}else{
				// Alias "Desk" with id "A1" gives "Desk(A1)". Without an alias, only the id is
				// shown.
				alias += "(" + deviceID + ")";
			}
			info = alias;
		}else{
			info = "";
		}
		final DeleteConfirmDialog dialog = new DeleteConfirmDialog(context, type, info);
		dialog.setOkListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(type == 1){
					deleteGroup(context, groupPosition);
				}else if(type == 2){
					deleteDevice(context, groupPosition, childPosition);
				}
				scheduleMessage(MESSAGE_RELOAD, null, 500);
				dialog.dismiss();
			}
		});
		dialog.setCancelListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/*****************************************
	 * show device detail information
	 ****************************************/
	public void showDeviceDetail(Context context, LedDevice device){
		final DeviceInfoDialog dialog = new DeviceInfoDialog(context, device);
		dialog.updateDevice(device);
		dialog.setCancelListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();		
	}
	
	
	/*******************************
	 * 全选某一个组
	 ******************************/
	public void setGroupSelected(boolean bSelected, int groupId){
		// groupId is the group key, not the list position. An unknown group id changes no device but
		// still recomputes and redraws.
		List<LedDevice> devices = devicesByGroup.get(groupId);
		for(int i = 0 ; devices != null && i < devices.size(); i++){
			LedDevice device = devices.get(i);
			device.setChecked(bSelected);
			setDeviceSelected(device, bSelected);
		}
		updateGroupSelection(); 
		adapter.notifyDataSetChanged();
	}
}
