/*
 * Event carrying one warning code for a popup; SetTimeDialog posts it with
 * FUNC_SUNRISE_SUNSET_WARNING on EventBus when a chosen time is rejected.
 */
package com.raltanor.control.bean.eventbus;

public class PopWindowDataEvent
{
	/** 定义功能. */
	public static final int FUNC_UNKNOWN = 0;
	public static final int FUNC_SUNRISE_SUNSET_WARNING = 1;
	public static final int FUNC_RAMP_TIME_WARNING = 2;
	public static final int FUNC_MOONLIGHT_WARNING = 3;
	private int mFunc = FUNC_UNKNOWN;

	public int getFunction()
	{
		return mFunc;
	}

	public void setFunction(int func)
	{
		mFunc = func;
	}
}
