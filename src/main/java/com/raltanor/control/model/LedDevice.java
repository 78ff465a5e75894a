package com.raltanor.control.model;

import java.util.ArrayList;
import java.util.List;

public class LedDevice {
	private long id;
	private String address;	
	private String deviceId;
	
	private String alias;
	private int type;
	private int brightness;
	private boolean powerOn;
	private boolean enabled;
	private int speed;
	private int length;
	private int direction;
	private String remark; //备注
	private int mode;
	private List<ColorPoint> points = new ArrayList<ColorPoint>();
	
	private int zoneX;
	private int zoneY;
	private int zoneWidth;
	private int zoneHeight;
	
	private int zoneStep;
	private int zoneCount;
	private int zoneOffset;
	
	private boolean reversed;
	private int saturation;
	private int contrast;
	
	private int[] rgb = new int[3];
	private int gain;
	private int temperature;  //色温
	private int[] rgbSecond = new int[3];
	private int[] rgbThird = new int[3];
	
	/**
	 * An id and type of -1 mark them as unset. The remark starts as "" while the other strings
	 * start as null.
	 */
	public LedDevice() {
		id = -1;
		deviceId = null;
		alias = null;
		type = -1;
		address = null;
		powerOn = false;
		enabled = false;
		brightness = 0;
		speed = 0;
		length = 0;
		direction = 0;
		remark = "";
		mode = 0;
		zoneX = 0;
		zoneY = 0;
		zoneWidth = 0;
		zoneHeight = 0;
		zoneStep = 0;
		zoneCount = 0;
		zoneOffset = 0;
		rgb = new int[3];    
		gain = 0;
		saturation = 0;
		contrast = 0;
		
		rgbSecond = new int[3];    
		temperature = 0;  //色温
		rgbThird = new int[3];
		points = new ArrayList<ColorPoint>();
		reversed = false;
	}
	public int[] getRgbThird() {
		return rgbThird;
	}
	public int[] getRgbSecond() {
		return rgbSecond;
	}
	public boolean isPowerOn() {
		return powerOn;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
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
	 * Copies references from the given list, so the list is not shared but the ColorPoint objects
	 * are. Passing getPoints() itself empties it, since clear() runs before the copy.
	 */
	public void setPoints(List<ColorPoint> points) {
		this.points.clear();
		for(int i = 0; i < points.size(); i++) {
			ColorPoint p =  points.get(i);
			this.points.add(i, p);
		}
	}
	public List<ColorPoint> getPoints() {
		return points;
	}
	public int getType () {
		return this.type;
	}
	public void setType(int type){
		this.type = type;
	}
	public int getBrightness() {
		return brightness;
	}
	public void setBrightness(int brightness) {
		this.brightness = brightness;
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
	/**
	 * Returns the internal array. setRgb writes into it in place, so arrays obtained earlier see
	 * the new values; the same holds for the second and third colours.
	 */
	public int[] getRgb(){
		return this.rgb;
	}
	public void setRgb(int red, int green, int blue){
		this.rgb[0] = red;
		this.rgb[1] = green;
		this.rgb[2] = blue;
	}
	public int getTemperature() {
		return temperature;
	}
	public void setTemperature(int temperature) {
		this.temperature = temperature;
	}
	public String getAlias() {
		return alias;
	}
	public void setAlias(String alias) {
		this.alias = alias;
	}
	public int getGain(){
		return this.gain;
	}
	public void setGain(int gain){
		this.gain = gain;
	}
	public void setReversed(boolean reversed) {
		this.reversed = reversed;
	}
	public void setDirection(int direction) {
		this.direction = direction;
	}
	
	/**
	 * 设置区域信息
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @param zoneStep
	 * @param zoneCount
	 * @param zoneOffset
	 */
	public void setZone(int x, int y, int width, int height, int zoneStep, 
			int zoneCount, int zoneOffset) {
		// getZoneWidth, getZoneHeight and getZoneY return these zone values; there are no separate
		// width or height fields.
		this.zoneX = x;
		this.zoneY = y;
		this.zoneWidth = width;
		this.zoneHeight = height;
		this.zoneStep = zoneStep;
		this.zoneCount = zoneCount;
		this.zoneOffset = zoneOffset;
	}
	
	public void setSpeed(int speed) {
		this.speed = speed;
	}
	public void setSaturation(int saturation) {
		this.saturation = saturation;
	}
	public void setContrast(int contrast) {
		this.contrast = contrast;
	}
	public void setLength(int length) {
		this.length = length;
	}
	public void setRgbThird(int red, int green, int blue) {
		this.rgbThird[0] = red;
		this.rgbThird[1] = green;
		this.rgbThird[2] = blue;
	}
	public void setRgbSecond(int red, int green, int blue) {
		this.rgbSecond[0] = red;
		this.rgbSecond[1] = green;
		this.rgbSecond[2] = blue;
	}
	/**
	 * Changes only powerOn. The enabled flag is changed only by setEnabled.
	 */
	public void setPowerOn(boolean enabled) {
		this.powerOn = enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getZoneWidth() {
		return zoneWidth;
	}
	public int getZoneHeight() {
		return zoneHeight;
	}
	
	public int getZoneStep() {
		return zoneStep;
	}
	public int getZoneY() {
		return zoneY;
	}
	
	public int getZoneCount() {
		return zoneCount;
	}
	public int getZoneOffset() {
		return zoneOffset;
	}
	public int getZoneX() {
		return zoneX;
	}
	public int getSpeed() {
		return speed;
	}
	public int getSaturation() {
		return saturation;
	}
	public int getContrast() {
		return contrast;
	}
	public int getLength() {
		return length;
	}
	public int getDirection() {
		return direction;
	}

}
