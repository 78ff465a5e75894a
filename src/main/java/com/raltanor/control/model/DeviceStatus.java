package com.raltanor.control.model;

public class DeviceStatus {
	private int mode;
	private long updateTime;
	private String name;
	private boolean online;
	private boolean selected;

	/**
	 * A mode and update time of -1 mean not yet known. A new status is offline and unselected.
	 */
	public DeviceStatus(){
		updateTime = -1;
		mode = -1;
		name = null;
		selected = false;
		online = false;
	}
	public boolean isOnline() {
		return online;
	}
	public void setOnline(boolean online) {
		this.online = online;
	}
	public int getMode() {
		return mode;
	}
	public long getUpdateTime() {
		return updateTime;
	}
	public String getName() {
		return name;
	}
	public void setMode(int mode) {
		this.mode = mode;
	}
	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}
	public void setName(String name) {
		this.name = name;
	}
}
