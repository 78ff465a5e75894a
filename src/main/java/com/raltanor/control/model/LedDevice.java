/*
 * A mutable record of one LED device. It groups the device's identity (row id, address, device id,
 * alias, group), its reported status (online, checked, versions, temperature, rssi), its clock,
 * and its lighting settings (mode, three colour triples, time step, fade level, dawn and dusk
 * times, point list). Getters for the colour arrays and the point list return the internal
 * objects. The colour setters write into those same arrays, so any reference obtained earlier sees
 * the new values.
 */
package com.raltanor.control.model;

import java.util.ArrayList;
import java.util.List;

public class LedDevice {
	private long id;
	private String address;	
	private String deviceId;
	
	private String alias;
	private int groupId;
	private int hardwareVersion;
	private boolean online;
	private boolean checked;
	private int softwareVersion;
	private int temperature;
	private int rssi;
	private String activationTime;
	private int mode;
	/**
	 * The list belongs to this device, but setPoints fills it with the caller's ColorPoint objects
	 * themselves rather than copies.
	 */
	private List<ColorPoint> points = new ArrayList<ColorPoint>();
	
	private int clockYear;
	private int clockMonth;
	private int clockDay;
	private int clockHour;
	
	private int clockMinute;
	private int clockSecond;
	private int clockWeekday;
	
	private boolean success;
	private int dawnTime;
	private int duskTime;
	
	/**
	 * Slot 0 holds red, slot 1 green and slot 2 blue, as written by setRgb. rgbSecond and rgbThird
	 * use the same order.
	 */
	private int[] rgb = new int[3];
	private int timeStep;
	private int fadeLevel;
	private int[] rgbSecond = new int[3];
	private int[] rgbThird = new int[3];
	
	/**
	 * An id and group id of -1 mark them as unset. The activation time starts as "" while the other
	 * strings start as null.
	 */
	public LedDevice() {
		id = -1;
		deviceId = null;
		alias = null;
		groupId = -1;
		address = null;
		online = false;
		checked = false;
		hardwareVersion = 0;
		softwareVersion = 0;
		temperature = 0;
		rssi = 0;
		activationTime = "";
		mode = 0;
		clockYear = 0;
		clockMonth = 0;
		clockDay = 0;
		clockHour = 0;
		clockMinute = 0;
		clockSecond = 0;
		clockWeekday = 0;
		rgb = new int[3];    
		timeStep = 0;
		dawnTime = 0;
		duskTime = 0;
		
		rgbSecond = new int[3];    
		fadeLevel = 0;
		rgbThird = new int[3];
		points = new ArrayList<ColorPoint>();
		success = false;
	}
	public int[] getRgbThird() {
		return rgbThird;
	}
	public int[] getRgbSecond() {
		return rgbSecond;
	}
	public boolean isOnline() {
		return online;
	}
	public boolean isChecked() {
		return checked;
	}
	public String getActivationTime() {
		return activationTime;
	}
	public void setActivationTime(String activationTime) {
		this.activationTime = activationTime;
	}
	public String getDeviceId() {
		return deviceId;
	}
	public int getMode() {
		return mode;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public void setMode(int mode) {
		this.mode = mode;
	}
	/**
	 * The list is cleared before copying, so passing the list returned by getPoints leaves it
	 * empty. Passing null throws after the clear.
	 */
	public void setPoints(List<ColorPoint> points) {
		this.points.clear();
		for(int i = 0; i < points.size(); i++) {
			ColorPoint p =  points.get(i);
			this.points.add(i, p);
		}
	}
	/**
	 * Returns the live list, so adding or removing through it changes this device.
	 */
	public List<ColorPoint> getPoints() {
		return points;
	}
	public int getGroupId () {
		return this.groupId;
	}
	public void setGroupId(int groupId){
		this.groupId = groupId;
	}
	public int getHardwareVersion() {
		return hardwareVersion;
	}
	public void setHardwareVersion(int hardwareVersion) {
		this.hardwareVersion = hardwareVersion;
	}
	public String getAddress () {
		return this.address;
	}
	public void setAddress(String address) {
		this.address  = address;
	}
	public long getId() {
		return this.id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public int[] getRgb(){
		return this.rgb;
	}
	/**
	 * Writes into the existing array instead of replacing it, so arrays already returned by getRgb
	 * reflect the change.
	 */
	public void setRgb(int red, int green, int blue){
		this.rgb[0] = red;
		this.rgb[1] = green;
		this.rgb[2] = blue;
	}
	public int getFadeLevel() {
		return fadeLevel;
	}
	public void setFadeLevel(int fadeLevel) {
		this.fadeLevel = fadeLevel;
	}
	public String getAlias() {
		return alias;
	}
	public void setAlias(String alias) {
		this.alias = alias;
	}
	public int getTimeStep(){
		return this.timeStep;
	}
	public void setTimeStep(int timeStep){
		this.timeStep = timeStep;
	}
	public void setSuccess(boolean success) {
		this.success = success;
	}
	public void setRssi(int rssi) {
		this.rssi = rssi;
	}
	
	/**
	 * 设置设备时钟
	 * @param year
	 * @param month
	 * @param day
	 * @param hour
	 * @param minute
	 * @param second
	 * @param weekday
	 */
	public void setClock(int year, int month, int day, int hour, int minute, 
			int second, int weekday) {
		this.clockYear = year;
		this.clockMonth = month;
		this.clockDay = day;
		this.clockHour = hour;
		this.clockMinute = minute;
		this.clockSecond = second;
		this.clockWeekday = weekday;
	}
	
	public void setSoftwareVersion(int softwareVersion) {
		this.softwareVersion = softwareVersion;
	}
	public void setDawnTime(int dawnTime) {
		this.dawnTime = dawnTime;
	}
	public void setDuskTime(int duskTime) {
		this.duskTime = duskTime;
	}
	public void setTemperature(int temperature) {
		this.temperature = temperature;
	}
	/**
	 * Writes in place, like setRgb, so arrays returned earlier by getRgbThird see the update.
	 */
	public void setRgbThird(int red, int green, int blue) {
		this.rgbThird[0] = red;
		this.rgbThird[1] = green;
		this.rgbThird[2] = blue;
	}
	/**
	 * Writes in place into the array that getRgbSecond returns.
	 */
	public void setRgbSecond(int red, int green, int blue) {
		this.rgbSecond[0] = red;
		this.rgbSecond[1] = green;
		this.rgbSecond[2] = blue;
	}
	/**
	 * Changes only online. The checked flag is changed only by setChecked.
	 */
	public void setOnline(boolean online) {
		this.online = online;
	}
	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public int getClockDay() {
		return clockDay;
	}
	public int getClockHour() {
		return clockHour;
	}
	
	public int getClockMinute() {
		return clockMinute;
	}
	public int getClockMonth() {
		return clockMonth;
	}
	
	public int getClockSecond() {
		return clockSecond;
	}
	public int getClockWeekday() {
		return clockWeekday;
	}
	public int getClockYear() {
		return clockYear;
	}
	public int getSoftwareVersion() {
		return softwareVersion;
	}
	public int getDawnTime() {
		return dawnTime;
	}
	public int getDuskTime() {
		return duskTime;
	}
	public int getTemperature() {
		return temperature;
	}
	public int getRssi() {
		return rssi;
	}

}
