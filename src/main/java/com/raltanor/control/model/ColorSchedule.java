/*
 * A named light schedule with a row id and fade level, storing its points as one text string.
 * setPoints encodes a list into that text and getPoints decodes it each time it is called.
 */
package com.raltanor.control.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ColorSchedule {
	private long rowId;
	private String name;
	private int fadeLevel;
	private String pointsData;
	
	/**
	 * A row id of -1 marks it as unset. Empty pointsData decodes to an empty list.
	 */
	public ColorSchedule() {
		rowId  = -1;
		name  = null;
		fadeLevel = 0;
		pointsData = "";
	}
	
	// 每个点编码为 "时间,r,g,b;"
	private String encodePoints(List<ColorPoint> points) {
		String str = "";
		for(int i = 0; i < points.size(); i ++) {
			ColorPoint point = points.get(i);
			
			int time = point.getTime();
			int[] rgb = point.getRgb();
			str = str + time +  "," + rgb[0] + "," + rgb[1] + "," + rgb[2] + ";";  
			
		}
		Log.v("", "dddddddddd   list2String str=" + str);
		return str;
	}
	
	/**
	 * Entries without exactly four fields are skipped but still advance the index i. A non-numeric
	 * field throws, the exception is caught, and the points decoded so far are returned.
	 */
	private List<ColorPoint> decodePoints(String str) {
		List<ColorPoint> points = new ArrayList<ColorPoint>();
		try {
			// An empty string splits into one empty item, which has one field, so the result is an
			// empty list.
			String items[] = str.split(";");
			Log.v("", "ddddddddddddddd string2List leng="+items.length);
			for(int i = 0; i < items.length; i ++) {
				String tmps[] = items[i].split(",");
				
				if(tmps.length == 4) {
					int time = Integer.valueOf(tmps[0]);
					int rgb[] = new int[3];
					rgb[0] = Integer.valueOf(tmps[1]);
					rgb[1] = Integer.valueOf(tmps[2]);
					rgb[2] = Integer.valueOf(tmps[3]);
					
					ColorPoint point = new ColorPoint();
					point.update(i, time, rgb);
				
					Log.v("", "dddddddddd  string2List  time=" + time + " brig=" + rgb[0] + " " + rgb[1] + " " + rgb[2]);
					points.add(point);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			
		}
		
		return points;
	}
	/**
	 * Each call builds new ColorPoint objects, so editing the returned points changes nothing
	 * stored until setPoints is called.
	 */
	public List<ColorPoint> getPoints() {
		return decodePoints(pointsData);
	}
	public String getPointsData() {
		return pointsData;
	}
	
	public long getRowId() {
		return rowId;
	}
	public int getFadeLevel() {
		return fadeLevel;
	}
	public String getName() {
		return name;
	}
	
    public void setPoints(List<ColorPoint> points) {
		this.pointsData = encodePoints(points);
	}
	public void setPointsData(String pointsData) {
		this.pointsData = pointsData;
	}
	public void setRowId(long rowId) {
		this.rowId = rowId;
	}
	public void setFadeLevel(int fadeLevel) {
		this.fadeLevel = fadeLevel;
	}
	public void setName(String name) {
		this.name = name;
	}
}
