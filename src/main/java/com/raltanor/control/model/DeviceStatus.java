package com.raltanor.control.model;

public class DeviceStatus {
	private int groupId;
	private long rowId;
	private String name;
	private boolean allChecked;
	private boolean selected;

	/**
	 * A group id and row id of -1 mean not yet known. A new group is not all checked and unselected.
	 */
	public DeviceStatus(){
		rowId = -1;
		groupId = -1;
		name = null;
		selected = false;
		allChecked = false;
	}
	public boolean isAllChecked() {
		return allChecked;
	}
	public void setAllChecked(boolean allChecked) {
		this.allChecked = allChecked;
	}
	public int getGroupId() {
		return groupId;
	}
	public long getRowId() {
		return rowId;
	}
	public String getName() {
		return name;
	}
	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}
	public void setRowId(long rowId) {
		this.rowId = rowId;
	}
	public void setName(String name) {
		this.name = name;
	}
}
