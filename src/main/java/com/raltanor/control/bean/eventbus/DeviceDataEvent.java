/*
 * Event object carrying a single function code, FUNC_UNKNOWN until set, which tells a subscriber
 * which device-related action to take.
 */
package com.raltanor.control.bean.eventbus;

public class DeviceDataEvent
{
	/** 定义功能. */
	public static final int FUNC_UNKNOWN = 0;
	public static final int FUNC_UPDATE_DEVICE_LIST = 1;
	public static final int FUNC_VISIBLE_OR_GONE_CONNECT_BUTTON = 2;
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
