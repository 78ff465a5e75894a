/*
 * A single step of a light schedule: its position index, a time value and a red, green and blue
 * triple.
 */
package com.raltanor.control.model;

// 一个点的时间和RGB颜色
public class ColorPoint {
	private int index = 0;
	private int time = 0;
	private int[] rgb = new int[3];
	
	/**
	 * The first three values are copied, so later changes to the caller's array have no effect
	 * here. An array shorter than three throws.
	 */
	public void update(int index, int time, int[] rgb){
		this.index = index;
		this.time = time;
		for(int i = 0; i < 3; i++)
			this.rgb[i] = rgb[i];
	}
	/**
	 * Returns the internal array, so writes through it change this point.
	 */
	public int[] getRgb() {
		return rgb;
	}
	public void setRgb(int[] rgb) {
		for(int i = 0; i < 3; i++)
		this.rgb[i] = rgb[i];
	}
	public int getIndex() {
		return index;
	}
	public int getTime() {
		return time;
	}
	public void setTime(int time){
		this.time = time;
	}
}
